package http;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Sends HttpRequests through OkHttp; execute() blocks, so call it off the main thread.
 */
public class HttpClient {
    private final OkHttpClient okHttpClient = new OkHttpClient();

    public interface Call {
        HttpResponse execute() throws IOException;
    }

    public Call newCall(HttpRequest request) {
        return () -> {
            try (Response response = okHttpClient.newCall(request.request).execute()) {
                return new HttpResponse(response);
            }
        };
    }
}
