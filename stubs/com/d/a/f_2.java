// Stand-in for the request library's obfuscated response headers (= Headers); thin over com.http.client.
package com.d.a;

import com.http.client.Headers;

public class f_2 {
    private final Headers headers;

    public f_2(Headers headers) {
        this.headers = headers;
    }

    // getResponseCode()
    public int n() {
        return headers.getResponseCode();
    }
}
