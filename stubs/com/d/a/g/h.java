// Stand-in for the request library's obfuscated String request (= rest.Request); thin over com.http.client.
package com.d.a.g;

import com.d.a.e_2;
import com.http.client.FileBinary;
import com.http.client.HttpMethod;
import com.http.client.rest.Request;

import java.io.File;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class h extends Request {

    public h(String url, HttpMethod method) {
        super(url, method);
    }

    // add(Map): form parameters
    public void a(Map<String, ?> params) {
        add(params);
    }

    // add(key, value): one form parameter
    public void c(String key, String value) {
        add(key, value);
    }

    // addHeader(key, value)
    public void a(String key, String value) {
        addHeader(key, value);
    }

    // add(key, binary): a file part
    public void a(String key, e_2 file) {
        add(key, file);
    }

    // add(key, file): a file part
    public void a(String key, File file) {
        add(key, new FileBinary(file));
    }

    // setSSLSocketFactory(factory)
    public void a(SSLSocketFactory factory) {
        setSSLSocketFactory(factory);
    }
}
