// Stand-in (see README): not part of the app; plays what the host, a device or the server would.
package standin;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ecg.config.ServerConfig;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the ECG server on loopback: answers information, measurement_notify,
 * payment_notify, push_token and push_token_changed from the JSON it is sent, and points
 * ServerConfig.BASE_URL at itself. Payments answer unpaid unless a test sets paid.
 */
public class EcgServerStandIn extends Dispatcher implements AutoCloseable {
    private final MockWebServer server = new MockWebServer();
    private final AtomicInteger measurements = new AtomicInteger();
    /** The messages the information endpoint hands out. */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    /** The bodies received, in order. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public volatile boolean paid;

    public EcgServerStandIn() throws IOException {
        server.setDispatcher(this);
        server.start();
        ServerConfig.BASE_URL = server.url("/ecg/").toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String text = request.getBody().readUtf8();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            received.add(body);
            switch (request.getPath()) {
                case "/ecg/information":
                    return answer(200, new JSONObject().put("messages", new JSONArray(messages)));
                case "/ecg/measurement_notify":
                    return measurement(body);
                case "/ecg/payment_notify":
                    if (body.isNull("requestId") || body.getJSONObject("purchase").isNull("purchase_token"))
                        return answer(400, new JSONObject().put("error", "no purchase"));
                    return answer(200, new JSONObject().put("result", paid ? "paid" : "unpaid"));
                case "/ecg/push_token":
                    return answer(200, new JSONObject().put("result", body.optString("push_token").isEmpty() ? "no token" : "ok"));
                case "/ecg/push_token_changed":
                    boolean token = body.has("push_token_new") || body.has("device");
                    return answer(200, new JSONObject().put("result", token ? "ok" : "no token"));
                default:
                    return answer(404, new JSONObject().put("error", "unknown endpoint"));
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400).setBody("not json");
        }
    }

    /** errorCode 1 from a device with no push token, 2 without a source device, else a new measurement id. */
    private MockResponse measurement(JSONObject body) throws JSONException {
        if (!body.getJSONObject("device").has("push_token"))
            return answer(200, new JSONObject().put("errorCode", 1).put("measurementId", ""));
        JSONArray devices = body.optJSONArray("devices");
        if (devices == null || devices.length() == 0 || devices.getJSONObject(0).optString("serialnum").isEmpty())
            return answer(200, new JSONObject().put("errorCode", 2).put("measurementId", ""));
        return answer(200, new JSONObject().put("errorCode", 0).put("measurementId", "m" + measurements.incrementAndGet()));
    }

    private static MockResponse answer(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setBody(body.toString());
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
