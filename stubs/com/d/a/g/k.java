// Stand-in for the request library's obfuscated response (= rest.Response); thin over com.http.client.
package com.d.a.g;

import com.d.a.f_2;
import com.http.client.rest.Response;

public class k<T> {
    private final Response<T> response;

    public k(Response<T> response) {
        this.response = response;
    }

    // getHeaders()
    public f_2 b() {
        return new f_2(response.getHeaders());
    }

    // get(): the body
    public T c() {
        return response.get();
    }

    // getException()
    public Exception d() {
        return response.getException();
    }

    // getRequestTime()
    public long e() {
        return response.getRequestTime();
    }
}
