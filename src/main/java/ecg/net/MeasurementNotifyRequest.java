/*
 * Announces a finished measurement to the "measurement_notify" endpoint and yields the server's
 * measurement id. The body carries where the measurement was taken, the phone and app with model,
 * the demo flag and the client id. It also carries a one-entry device list drawn from the
 * research's channel filters. The reply counts as success only when it reports error code zero
 * together with an id.
 */
package ecg.net;

import android.content.Context;
import android.util.Log;

import dongle.transport.HttpFetcher;

import ecg.device.DeviceRecord;
import channels.ChannelFilters;
import ecg.location.GeoPosition;
import ecg.location.LocationState;
import ecg.location.LocationStore;
import ecg.sources.SourceRegistry;
import ecg.web.HttpMethod;

import java.net.HttpURLConnection;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.ClientInfo;
import ru.ixrevia.ecgdongle.transport.util.WebRequestException;

public class MeasurementNotifyRequest extends BaseDongleRequest {


    final Research research;
    final ChannelFilters filters;
    final Context context;
    final ClientInfo clientInfo;


    public MeasurementNotifyRequest(final Context ctx, Research research, ClientInfo clientInfo) {
        super(HttpFetcher.getInstance().client, "measurement_notify", HttpMethod.Post);
        // Kept as the application context, which outlives any activity passed in.
        this.context = ctx.getApplicationContext();
        this.research = research;
        // The research must already have channel filters. They later supply the demo flag and
        // device descriptor.
        this.filters = research.getChannelFilters();
        this.clientInfo = clientInfo;
    }

    @Override
    protected Request createRequest() {
        try {
            json.put("personal", buildPersonalJson());
            //append device model information
            json.put("device", buildDeviceJson(clientInfo.pushToken, true));
            json.put("demo", filters.isDemo());
            // A null or empty client id is sent as an empty string, so the key is always present.
            if(clientInfo.clientId != null && clientInfo.clientId.length() > 0 ){
                json.put("clientid", clientInfo.clientId);
            }else{
                json.put("clientid", "");
            }
            json.put("devices", buildDevicesJson());
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "createRequest: ", e);
        }
        return super.createRequest();
    }

    @Override
    protected boolean isResponseOk(String content, int status) {
        // Success needs HTTP 200 and a body holding both "errorCode" and "measurementId", with the
        // code equal to 0; e.g. {"errorCode":0} alone fails.
        if (status != HttpURLConnection.HTTP_OK) return false;
        try {
            JSONObject obj = new JSONObject(content);
            return obj.has("errorCode")
                    && obj.has("measurementId")
                    && obj.getInt("errorCode") == 0;
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "isResponseOk: ", e);
        }
        return false;
    }

    @Override
    protected Exception parseError(String content, int status) throws JSONException {
        JSONObject json = new JSONObject(content);
        // A null or absent code gives a plain error; otherwise the code travels with the
        // exception.
        if (json.isNull("errorCode")) return new WebRequestException("error");
        return new WebRequestException("error", json.getInt("errorCode"));
    }

    @Override
    protected String parseResult(String content, int status) throws JSONException {
        JSONObject json = new JSONObject(content);
        // The id is returned as text even if the server sends a number.
        return json.getString("measurementId");
    }

    public Research getResearch() {
        return research;
    }

    JSONArray buildDevicesJson() throws JSONException {
        JSONArray devices = new JSONArray();
        JSONObject devInfo = new JSONObject();
        // The array always holds exactly this one ECG entry, naming its source and using the
        // recorder's UUID as serial number.
        devInfo.put("type", "ecg");

        DeviceRecord device = filters.getDeviceDescriptor();
        devInfo.put("source", SourceRegistry.INSTANCE.getSourceName(device));
        devInfo.put("serialnum", device.getUuidString());
        devices.put(devInfo);
        return devices;
    }

    JSONObject buildPersonalJson() throws JSONException {
        JSONObject obj = new JSONObject();
        GeoPosition location = research.getLocation();
        // Position falls back from the research's own location to the last stored location, and
        // then to none. In that last case only country data, if any, is sent.
        if (location != null) {
            obj.put("position", buildLocationJson(location, context));
        } else {
            LocationState local = LocationStore.getState(context);
            if (local != null) {
                obj.put("position", buildLocationJson(local.getLastLocation(), context));
            } else {
                obj.put("position", buildLocationJson(null, context));
            }
        }

        return obj;
    }


}
