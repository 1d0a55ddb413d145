// Stand-in for the request library's response (plain name): body, headers with the HTTP status, request time, exception.
package com.http.client.rest;

import com.http.client.Headers;

public class Response<T> {
    private final T body;
    private final Headers headers;
    private final long requestTime;
    private final Exception exception;

    public Response(T body, Headers headers, long requestTime, Exception exception) {
        this.body = body;
        this.headers = headers;
        this.requestTime = requestTime;
        this.exception = exception;
    }

    public T get() {
        return body;
    }

    public Headers getHeaders() {
        return headers;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public Exception getException() {
        return exception;
    }
}
