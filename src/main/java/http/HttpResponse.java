package http;

import okhttp3.Response;

/**
 * The status of an answered HttpRequest; its body is already closed.
 */
public class HttpResponse {
    private final Response response;

    HttpResponse(Response response) {
        this.response = response;
    }

    public int code() {
        return response.code();
    }

    @Override
    public String toString() {
        return response.toString();
    }
}
