/*
 * Sends a URL-encoded form as a blocking POST and returns the whole response body as a string. It
 * first asks the connectivity check and returns a marker string when offline. It then encodes the
 * parameters, writes them, and reads either the normal or the error stream depending on the status
 * code. The connection is disconnected at the end, including when an exception is thrown.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.JiGuang.JiGuangUtils;

/**
 * 同步的表单 POST，须在工作线程中调用
 */
public class HttpClient {
    /**
     * @return 响应内容；无网络时返回 "noNet"
     */
    public static String post(String url, HashMap<String, String> params, String charset) throws Exception {
        if (!JiGuangUtils.isConnected(App.appContext)) {
            return "noNet";
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Pairs are joined with &; HashMap order is not fixed, so the field order in the body
            // may vary between calls.
            if (body.length() > 0) {
                body.append("&");
            }
            // A null value is sent as an empty field, for example name= with nothing after it.
            body.append(URLEncoder.encode(param.getKey(), charset)).append("=")
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), charset));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting and each read are limited to 15 seconds; a timeout throws to the caller.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(charset));
            out.close();
            // A status of 400 or more reads the error stream, so a server error body comes back
            // like a normal reply; a null error stream yields an empty string.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            for (int n; in != null && (n = in.read(bytes)) != -1; ) {
                buffer.write(bytes, 0, n);
            }
            if (in != null) {
                in.close();
            }
            return buffer.toString(charset);
        } finally {
            connection.disconnect();
        }
    }
}
