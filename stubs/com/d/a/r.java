// Stand-in for the request library's obfuscated HTTP method enum (= HttpMethod); thin over com.http.client.
package com.d.a;

import com.http.client.HttpMethod;

public enum r {
    POST(HttpMethod.POST);

    public final HttpMethod method;

    r(HttpMethod method) {
        this.method = method;
    }
}
