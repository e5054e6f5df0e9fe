package dongle.transport;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpFetcher {

    private static HttpFetcher instance;
    final public OkHttpClient client;

    public HttpFetcher() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Lazily creates one shared instance; the constructor stays public, so more can be made
     * directly.
     */
    public static HttpFetcher getInstance() {
        //Double check locking pattern
        if (instance == null) { //Check for the first time
            synchronized (HttpFetcher.class) {
                //Check for the second time: if there is no instance available... create new one
                if (instance == null) {
                    instance = new HttpFetcher();
                }
            }
        }

        return instance;
    }

    /**
     * Performs a blocking GET on the calling thread; network failures surface as IOException.
     */
    public String fetchUrl(String url) throws IOException {
        Request req = new Request.Builder().url(url).method("GET", null).build();

        // Try-with-resources closes the response after the body is read; bodies of error statuses
        // are returned the same way.
        try (Response response = this.client.newCall(req).execute()) {
            return response.body().string();
        }
    }
}
