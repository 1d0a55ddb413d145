// Stand-in for the request library's HTTP method enum (plain name).
package com.http.client;

public enum HttpMethod {
    POST
}
