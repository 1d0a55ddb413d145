// Stand-in for the app's server (http://.../zzzc2/): a small HTTP server on the JDK's com.sun.net.httpserver,
// state in memory, seeded from stubs/server/data.json; static files from stubs/server/files/.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import melvelin.anew.www.panku.com.newzztitle.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Server {
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    public static JSONObject data;
    /** Folder of data.json and files/ (system property "zzzc.serverdir", default stubs/server). */
    public static File dir = new File(System.getProperty("zzzc.serverdir", "stubs/server"));
    private static final Map<String, Handler> routes = new HashMap<>();
    private static final Map<String, byte[]> stored = new HashMap<>();
    private static int uploads;
    private static String base;

    public static synchronized String start() {
        return start(0);
    }

    static synchronized String start(int port) {
        if (base != null) return base;
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
            Accounts.register();
            Bookings.register();
            Questions.register();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.createContext("/zzzc2/", Server::serve);
            http.setExecutor(Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "zzzc-server");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            base = "http://127.0.0.1:" + http.getAddress().getPort() + "/zzzc2/";
            System.setProperty("zzzc.server", base);
            return base;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        Logger.setAllEnabled(false); // the app's Logger goes to android.util.Log, which has no native side outside Robolectric
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        Thread.currentThread().join();
    }

    public static void route(String path, Handler h) {
        routes.put(path, h);
    }

    public static JSONObject reply(String status, String msg, Object obj) {
        JSONObject o = new JSONObject();
        try {
            o.put("status", status);
            o.put("msg", msg);
            o.put("obj", obj == null ? JSONObject.NULL : obj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return o;
    }

    public static synchronized String store(byte[] bytes, String fileName) {
        String path = "upload/" + (++uploads) + "_" + new File(fileName == null || fileName.isEmpty() ? "file" : fileName).getName();
        stored.put(path, bytes);
        return path;
    }

    public static JSONObject userByAppid(String appid) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; appid != null && i < users.length(); i++) {
            if (appid.equals(users.optJSONObject(i).optString("appid"))) return users.optJSONObject(i);
        }
        return null;
    }

    /** The app's first page is FIRST_PAGE; a missing index or size gives the whole list. */
    public static final int FIRST_PAGE = 1;

    public static JSONArray page(JSONArray all, String pageindex, String pagesize) {
        if (pageindex == null || pagesize == null) return all;
        int from = (Integer.parseInt(pageindex) - FIRST_PAGE) * Integer.parseInt(pagesize);
        JSONArray out = new JSONArray();
        for (int i = Math.max(from, 0); i < all.length() && i < from + Integer.parseInt(pagesize); i++) out.put(all.opt(i));
        return out;
    }

    private static void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().substring("/zzzc2/".length());
            Object out;
            Handler h = routes.get(path);
            if (h != null) {
                out = h.handle(parse(ex));
            } else if (stored.containsKey(path)) {
                out = stored.get(path);
            } else {
                File f = new File(new File(dir, "files"), path);
                out = !path.contains("..") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
                if (out != null && path.endsWith(".html")) out = new String((byte[]) out, StandardCharsets.UTF_8);
            }
            if (out == null) {
                send(ex, 404, "text/plain;charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof JSONObject) {
                send(ex, 200, "application/json;charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof byte[]) {
                String type = URLConnection.guessContentTypeFromName(path);
                send(ex, 200, type != null && type.startsWith("image/") ? type : "application/octet-stream", (byte[]) out);
            } else {
                send(ex, 200, "text/html;charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain;charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Query, url-encoded form and multipart fields into one Req; header names in lower case. */
    private static Req parse(HttpExchange ex) throws Exception {
        Req req = new Req();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            req.headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
        }
        form(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = req.headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim(), req);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), req.params);
        }
        return req;
    }

    private static void form(String s, Map<String, String> into) throws Exception {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) into.put(URLDecoder.decode(pair, "UTF-8"), "");
            else into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void multipart(byte[] body, String boundary, Req req) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headEnd + 4);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (fileName != null) {
                Upload u = new Upload();
                u.fileName = fileName;
                u.bytes = content;
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) u.contentType = line.substring(13).trim();
                }
                req.files.put(name, u);
            } else if (name != null) {
                req.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String attr(String head, String key) {
        for (String part : head.split(";")) {
            part = part.trim();
            if (part.startsWith(key + "=")) return part.substring(key.length() + 1).replace("\"", "").split("\r\n")[0];
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
