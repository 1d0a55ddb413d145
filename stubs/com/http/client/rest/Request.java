// Stand-in for the request library's String request (plain name): form parameters (url-encoded UTF-8,
// or multipart/form-data when file parts are present), request headers, file parts, SSL socket factory.
package com.http.client.rest;

import com.http.client.FileBinary;
import com.http.client.Headers;
import com.http.client.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class Request {
    private final String url;
    private final HttpMethod method;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, FileBinary> files = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private SSLSocketFactory sslSocketFactory;
    volatile boolean canceled;

    public Request(String url, HttpMethod method) {
        this.url = url;
        this.method = method;
    }

    public void add(Map<String, ?> map) {
        for (Map.Entry<String, ?> e : map.entrySet()) {
            add(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
        }
    }

    public void add(String key, String value) {
        params.put(key, value);
    }

    public void add(String key, FileBinary file) {
        files.put(key, file);
    }

    public void add(String key, File file) {
        add(key, new FileBinary(file));
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void setSSLSocketFactory(SSLSocketFactory factory) {
        sslSocketFactory = factory;
    }

    // Runs on a worker thread. Any HTTP status is a response; only a failed exchange is an exception.
    Response<String> execute() {
        long start = System.currentTimeMillis();
        Headers responseHeaders = new Headers(0, null);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method.name());
            for (Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            conn.setDoOutput(true);
            if (files.isEmpty()) {
                writeForm(conn);
            } else {
                writeMultipart(conn);
            }
            int code = conn.getResponseCode();
            responseHeaders = new Headers(code, conn.getHeaderFields());
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : read(in, charsetOf(conn.getContentType()));
            return new Response<>(body, responseHeaders, System.currentTimeMillis() - start, null);
        } catch (Exception e) {
            return new Response<>(null, responseHeaders, System.currentTimeMillis() - start, e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void writeForm(HttpURLConnection conn) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        byte[] body = sb.toString().getBytes("UTF-8");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        out.write(body);
        out.close();
    }

    private void writeMultipart(HttpURLConnection conn) throws IOException {
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        // The body in order: byte arrays and files, so its length is known before sending.
        List<Object> pieces = new ArrayList<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            pieces.add(utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + e.getValue() + "\r\n"));
        }
        for (Map.Entry<String, FileBinary> e : files.entrySet()) {
            File f = e.getValue().file;
            String type = URLConnection.guessContentTypeFromName(f.getName());
            pieces.add(utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: "
                    + (type == null ? "application/octet-stream" : type) + "\r\n\r\n"));
            pieces.add(e.getValue());
            pieces.add(utf8("\r\n"));
        }
        pieces.add(utf8("--" + boundary + "--\r\n"));
        long length = 0;
        for (Object p : pieces) {
            length += p instanceof byte[] ? ((byte[]) p).length : ((FileBinary) p).file.length();
        }
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setFixedLengthStreamingMode(length);
        OutputStream out = conn.getOutputStream();
        for (Object p : pieces) {
            if (p instanceof byte[]) {
                out.write((byte[]) p);
            } else {
                writeFile(out, (FileBinary) p);
            }
        }
        out.close();
    }

    private void writeFile(OutputStream out, FileBinary binary) throws IOException {
        binary.notifyStart();
        long total = binary.file.length(), sent = 0;
        int lastProgress = -1;
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(binary.file)) {
            for (int n; (n = in.read(buf)) != -1; ) {
                if (canceled) {
                    binary.notifyCancel();
                    throw new InterruptedIOException("canceled");
                }
                out.write(buf, 0, n);
                sent += n;
                int progress = total == 0 ? 100 : (int) (sent * 100 / total);
                if (progress != lastProgress) {
                    lastProgress = progress;
                    binary.notifyProgress(progress);
                }
            }
        } catch (IOException e) {
            if (!canceled) binary.notifyError(e);
            throw e;
        }
        binary.notifyFinish();
    }

    private static byte[] utf8(String s) throws IOException {
        return s.getBytes("UTF-8");
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) return part.substring(8).replace("\"", "");
            }
        }
        return "UTF-8";
    }

    private static String read(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
            return bytes.toString(charset);
        } finally {
            in.close();
        }
    }
}
