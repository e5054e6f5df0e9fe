/*
 * Registers a push token with the "push_token" endpoint. Unlike the other requests, it spreads the
 * device description, model included, over the top level of the body. It then adds the app id and
 * a two-value language code taken from the context's locale. Replies are judged as in the other
 * push-token requests.
 */
package ecg.net;

import android.content.Context;
import android.util.Log;

import androidx.core.os.LocaleListCompat;

import dongle.transport.HttpFetcher;

import ecg.web.HttpMethod;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.transport.util.WebRequestException;

public class PushTokenRegisterRequest extends BaseDongleRequest {
    private final Context context;
    private final String pushToken;

    public PushTokenRegisterRequest(final String token, Context context) {
        super(HttpFetcher.getInstance().client, "push_token", HttpMethod.Post);
        this.pushToken = token;
        this.context = context;
    }

    @Override
    protected Request createRequest() {
        try {
            JSONObject device = buildDeviceJson(pushToken, true);
            // Copying key by key flattens the description into the body instead of nesting it
            // under "device".
            Iterator<String> it = device.keys();
            while (it.hasNext()) {
                String k = it.next();
                json.put(k, device.get(k));
            }
            // buildDeviceJson already put this same value, so the overwrite changes nothing.
            json.put("appId", "ru.ixrevia.ecgdongle");
            // Read from the given context's resources, so it follows that context's configuration.
            Locale locale = context.getResources().getConfiguration().locale;
            if (LocaleListCompat.getDefault().size() > 0) {
                LocaleListCompat.getDefault().get(0);
            }
            // Any language other than Russian, e.g. German, is reported as "EN".
            if ("ru".equals(locale.getLanguage())) {
                json.put("language", "RU");
            } else {
                json.put("language", "EN");
            }
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "createRequest: ", e);
        }
        return super.createRequest();
    }

    @Override
    protected boolean isResponseOk(String content, int status) {
        if (status != HttpURLConnection.HTTP_OK) return false;

        try {
            JSONObject obj = new JSONObject(content);
            // A missing "result" reads as an empty string and fails the check.
            return "ok".equals(obj.optString("result"));
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "isResponseOk: ", e);
        }
        return false;
    }

    @Override
    protected Exception parseError(String content, int status) throws JSONException {
        JSONObject obj = new JSONObject(content);
        return new WebRequestException(obj.optString("result", "error"));
    }

    @Override
    protected Boolean parseResult(String content, int status) {
        return Boolean.TRUE;
    }
}
