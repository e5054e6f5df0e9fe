/*
 * Replaces an old push token with a new one. It posts both, with the store services name, to the
 * same "push_token_changed" path the changed-token request uses, and the body carries only these
 * three fields.
 */
package ecg.net;

import android.util.Log;

import dongle.transport.HttpFetcher;

import ecg.config.ServerConfig;
import ecg.web.HttpMethod;

import java.net.HttpURLConnection;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.transport.util.WebRequestException;
import ru.ixrevia.transport.services.StoreServices;

public class PushTokenUpdateRequest extends BaseDongleRequest {
    private static final String PUSH_TOKEN_CHANGED_PATH = ServerConfig.BASE_URL + "push_token_changed";

    private final String newToken, oldToken;
    private final String clientId;

    public PushTokenUpdateRequest(String clientId, String newToken, String oldToken) {
        super(HttpFetcher.getInstance().client, "push_token_changed", HttpMethod.Post);
        this.newToken = newToken;
        this.clientId = clientId;
        this.oldToken = oldToken;
    }

    @Override
    protected Request createRequest() {
        try {
            json.put("push_token_new", newToken);
            json.put("push_token_old", oldToken);
            // Names the current store services, the same value buildDeviceJson sends.
            json.put("store_services", StoreServices.INSTANCE.getCurrent().getName());
        } catch (JSONException e) {
            // A failure leaves the later fields out; the request is still sent.
            Log.e("ECGDongleNetRequest", "createRequest: ", e);
        }
        return super.createRequest();
    }

    @Override
    protected boolean isResponseOk(String content, int status) {
        if (status != HttpURLConnection.HTTP_OK) return false;

        try {
            JSONObject obj = new JSONObject(content);
            // Only a 200 whose "result" is exactly "ok" succeeds; "OK" fails because equals is
            // case-sensitive.
            return "ok".equals(obj.optString("result"));
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "isResponseOk: ", e);
        }
        return false;
    }

    @Override
    protected Exception parseError(String content, int status) throws JSONException {
        JSONObject obj = new JSONObject(content);
        // Falls back to "error" when "result" is missing or null; a body that is not JSON throws
        // here.
        return new WebRequestException(obj.optString("result", "error"));
    }

    @Override
    protected Boolean parseResult(String content, int status) {
        return Boolean.TRUE;
    }
}
