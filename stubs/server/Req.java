// Stand-in for the app's server: one request as the handlers see it (form, query and multipart fields).
package server;

import java.util.HashMap;
import java.util.Map;

public class Req {
    public Map<String, String> params = new HashMap<>();
    public Map<String, Upload> files = new HashMap<>();
    public Map<String, String> headers = new HashMap<>();

    public String param(String name) {
        return params.get(name);
    }
}
