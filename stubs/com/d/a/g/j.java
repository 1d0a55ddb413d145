// Stand-in for the request library's obfuscated request queue (= rest.RequestQueue); thin over com.http.client.
package com.d.a.g;

import com.http.client.rest.RequestQueue;
import com.http.client.rest.Response;
import com.http.client.rest.ResponseCallback;

public class j extends RequestQueue {

    public j(int threads) {
        super(threads);
    }

    // add(what, request, callback)
    public void a(int what, h request, final d<String> listener) {
        add(what, request, new ResponseCallback<String>() {
            public void onStart(int what) { listener.a(what); }
            public void onSucceed(int what, Response<String> response) { listener.a(what, new k<>(response)); }
            public void onFailed(int what, Response<String> response) { listener.b(what, new k<>(response)); }
            public void onFinish(int what) { listener.b(what); }
        });
    }

    // cancelAll()
    public void c() {
        cancelAll();
    }
}
