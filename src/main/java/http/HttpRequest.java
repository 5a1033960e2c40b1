package http;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A request for HttpClient, built by HttpRequestBuilder.
 */
public class HttpRequest {
    final Request request;

    private HttpRequest(Request request) {
        this.request = request;
    }

    public static class HttpRequestBuilder {
        private final Request.Builder builder = new Request.Builder();

        public HttpRequestBuilder url(String url) {
            builder.url(url);
            return this;
        }

        public HttpRequestBuilder post(RequestBody body) {
            builder.post(body);
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(builder.build());
        }
    }
}
