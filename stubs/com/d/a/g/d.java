// Stand-in for the request library's obfuscated response listener (= rest.ResponseCallback); called on the main thread.
package com.d.a.g;

public interface d<T> {
    void a(int what);                 // onStart

    void a(int what, k<T> response);  // onSucceed (any HTTP status)

    void b(int what, k<T> response);  // onFailed (no HTTP exchange)

    void b(int what);                 // onFinish
}
