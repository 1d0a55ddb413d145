// Stand-in for the request library's response listener (plain name). All calls come on the main thread:
// onStart, then onSucceed (any HTTP status) or onFailed (no HTTP exchange), then onFinish.
package com.http.client.rest;

public interface ResponseCallback<T> {
    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
