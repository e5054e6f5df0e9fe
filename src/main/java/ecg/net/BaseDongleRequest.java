/*
 * Base for the dongle server requests. Each subclass names its endpoint path under the configured
 * base URL and fills the request body with JSON from the two helpers here. One helper describes
 * position and country, the other the phone and app.
 */
package ecg.net;

import android.content.Context;
import android.os.Build;

import ecg.config.ServerConfig;
import ecg.location.CountryInfo;
import ecg.location.GeoPosition;
import ecg.location.LocationState;
import ecg.location.LocationStore;
import ecg.update.LocationUpdater;
import ecg.web.HttpMethod;
import ecg.web.WebRequest;

import java.util.Locale;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.transport.services.StoreServices;

public abstract class BaseDongleRequest extends WebRequest {
    public BaseDongleRequest(OkHttpClient client, String param, HttpMethod method) {
        super(client, ServerConfig.BASE_URL, param, method);
    }

    protected JSONObject buildLocationJson(GeoPosition location, Context context) throws JSONException {
        // Read before any refresh, so the country and freshness below come from the stored state.
        LocationState pos = LocationStore.getState(context);
        JSONObject obj = new JSONObject();
        if (location != null) {
            obj.put("latitude", location.getLatitude());
            obj.put("longitude", location.getLongitude());
            obj.put("altitude", location.getAltitude());
            obj.put("precision", location.getPrecision());
            obj.put("altitude_precision", location.getPrecision());
            obj.put("type", location.getType());
        }
        CountryInfo country = pos.getCountry();
        if (country != null) {
            // The country code is upper-cased, e.g. "ru" becomes "RU".
            obj.put("country", country.getCode().toUpperCase());
        }
        if (!pos.isUpToDate()) {
            // The refresh is only requested here; the object returned still carries the fields
            // read above.
            LocationUpdater.update(pos);
        }
        return obj;
    }

    /**
     * Build device info object;
     *
     * @param pushToken - push token to be sent
     * @param full - whether the device model is added
     * @return - JSON object with device info
     * @throws JSONException
     */
    protected JSONObject buildDeviceJson(String pushToken, boolean full) throws JSONException {
        final JSONObject jso = new JSONObject();
        jso.put("platform", "android");
        jso.put("version", Build.VERSION.SDK_INT);
        jso.put("push_token", pushToken);
        jso.put("store_services", StoreServices.INSTANCE.getCurrent().getName());
        // Locale.US keeps the build number in ASCII digits; the result reads "1.43 (97)".
        jso.put("software_version", String.format(Locale.US, "%s (%d)", "1.43", 97));
        jso.put("appId", "ru.ixrevia.ecgdongle");
        if (full) {
            final String model = Build.MODEL, manufacturer = Build.MANUFACTURER;
            // A model that already starts with the manufacturer (case-sensitive) is sent as is;
            // otherwise the two are joined by a space, so the maker is always named.
            if (model.startsWith(manufacturer)) {
                jso.put("model", model);
            } else {
                jso.put("model", String.format("%s %s", manufacturer, model));
            }
        }

        return jso;
    }


}
