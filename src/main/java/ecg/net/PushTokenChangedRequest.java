/*
 * Tells the "push_token_changed" endpoint a client's current push token, with the request and
 * client ids and a device description without the model. Only a 200 reply whose "result" is "ok"
 * counts as success, and success carries no data.
 */
package ecg.net;

import android.util.Log;

import dongle.transport.HttpFetcher;

import ecg.web.HttpMethod;

import java.net.HttpURLConnection;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.transport.util.WebRequestException;

public class PushTokenChangedRequest extends BaseDongleRequest {
    private final String requestId;
    private final String clientId;
    private final String pushToken;

    public PushTokenChangedRequest(String requestId, String clientId, String pushToken) {
        super(HttpFetcher.getInstance().client, "push_token_changed", HttpMethod.Post);
        this.requestId = requestId;
        this.pushToken = pushToken;
        this.clientId = clientId;
    }

    @Override
    protected Request createRequest() {
        try {
            json.put("requestId", requestId);
            json.put("device", buildDeviceJson(pushToken, false));
            json.put("clientid", clientId);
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
            // optString yields an empty string when "result" is missing, so such replies fail
            // rather than throw.
            return "ok".equals(obj.optString("result"));
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "isResponseOk: ", e);
        }
        return false;
    }

    @Override
    protected Exception parseError(String content, int status) throws JSONException {
        JSONObject obj = new JSONObject(content);
        // The server's "result" text becomes the message, or "error" when that field is absent or
        // null.
        return new WebRequestException(obj.optString("result", "error"));
    }

    @Override
    protected Boolean parseResult(String content, int status) {
        // Nothing is read from the body; the value only marks success.
        return Boolean.TRUE;
    }
}
