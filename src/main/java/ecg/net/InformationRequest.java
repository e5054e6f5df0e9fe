/*
 * Posts the phone and app description, without the model, to the "information" endpoint. It turns
 * the reply's "messages" array into InfoMessage objects.
 */
package ecg.net;

import android.util.Log;

import dongle.transport.HttpFetcher;

import ecg.web.HttpMethod;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.model.InfoMessage;
import ru.ixrevia.ecgdongle.transport.util.WebRequestException;

public class InformationRequest extends BaseDongleRequest {
    private final String pushToken;

    public InformationRequest(String pushToken) {
        super(HttpFetcher.getInstance().client, "information", HttpMethod.Post);
        this.pushToken = pushToken;
    }

    @Override
    protected Request createRequest() {
        try {
            // A failure here is only logged, so the request still goes out, just without the
            // "device" entry.
            json.put("device", buildDeviceJson(pushToken, false));
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "createRequest: ", e);
        }
        return super.createRequest();
    }


    @Override
    protected InfoMessage[] parseResult(String content, int status) throws JSONException {
        JSONObject obj = new JSONObject(content);
        // A missing or null "messages" field gives an empty array rather than null.
        if (!obj.isNull("messages")) {
            JSONArray arr = obj.getJSONArray("messages");
            InfoMessage[] m = new InfoMessage[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                // Each element must be a JSON object, or getJSONObject throws and the whole parse
                // fails.
                m[i] = new InfoMessage(arr.getJSONObject(i));
            }
            return m;
        }
        return new InfoMessage[0];
    }

    @Override
    protected boolean isResponseOk(String content, int status) {
        return super.isResponseOk(content, status);
    }

    @Override
    protected Exception parseError(String content, int status) throws JSONException {
        // A body that is not JSON makes this throw instead of returning an error.
        JSONObject json = new JSONObject(content);
        if (!json.isNull("error")) {
            try {
                return new WebRequestException(json.getString("error"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Also used when the body has no non-null "error" field.
        return new WebRequestException("unknown error");
    }
}
