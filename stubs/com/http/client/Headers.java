// Stand-in for the request library's response headers (plain name): the HTTP status and the header fields.
package com.http.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Headers {
    private final int responseCode;
    private final Map<String, List<String>> fields;

    public Headers(int responseCode, Map<String, List<String>> fields) {
        this.responseCode = responseCode;
        this.fields = fields == null ? Collections.<String, List<String>>emptyMap() : fields;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return responseCode + " " + fields;
    }
}
