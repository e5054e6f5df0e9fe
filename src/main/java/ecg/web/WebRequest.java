/*
 * Base for server calls. The constructor fixes the full URL and the method, and subclasses put
 * fields into json. execute then builds the request, runs it synchronously, reads the whole body
 * and routes it to parseResult or parseError according to isResponseOk.
 */
package ecg.web;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A request to the server: subclasses fill json, which is posted to the base URL plus the
 * endpoint; the answer becomes parseResult's value when isResponseOk, else parseError's exception.
 */
public abstract class WebRequest {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    protected final JSONObject json = new JSONObject();
    private final OkHttpClient client;
    private final String url;
    private final HttpMethod method;

    protected WebRequest(OkHttpClient client, String baseUrl, String endpoint, HttpMethod method) {
        this.client = client;
        this.url = baseUrl + endpoint;
        this.method = method;
    }

    protected Request createRequest() {
        Request.Builder builder = new Request.Builder().url(url);
        // Only Post carries json, as a UTF-8 JSON body. Get keeps the builder's default method, so
        // fields put into json are not sent.
        if (method == HttpMethod.Post)
            builder.post(RequestBody.create(json.toString(), JSON));
        return builder.build();
    }

    /**
     * Subclasses may override this to also judge the content. By default any status other than
     * 200, even 201 or 204, counts as an error.
     */
    protected boolean isResponseOk(String content, int status) {
        return status == 200;
    }

    protected abstract Object parseResult(String content, int status) throws JSONException;

    protected abstract Exception parseError(String content, int status) throws JSONException;

    /**
     * Sends the request on the calling thread.
     */
    public Object execute() throws Exception {
        // The try closes the response, and so releases the connection, on every path, including a
        // thrown parse error.
        try (Response response = client.newCall(createRequest()).execute()) {
            ResponseBody body = response.body();
            // A missing body reads as an empty string, so the parsers always get non-null content.
            String content = body == null ? "" : body.string();
            if (isResponseOk(content, response.code()))
                return parseResult(content, response.code());
            throw parseError(content, response.code());
        }
    }
}
