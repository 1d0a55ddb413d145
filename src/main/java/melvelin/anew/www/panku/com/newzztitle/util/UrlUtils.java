/*
 * Wraps UTF-8 URL encoding and decoding, and builds a query string from a map. The encode and
 * decode helpers return an empty string for null or empty input instead of failing.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class UrlUtils {
    public static String urlEncode(String params) {
        String urlEncode = "";
        if (params != null && !"".equals(params)) {
            try {
                // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c".
                urlEncode = URLEncoder.encode(params,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            urlEncode = "";
        }
       return  urlEncode;
    }

    /**
     * url参数拼接
     */
    public static String appendParams(String url, Map<String, ?> params){
        // The buffer is created lazily, so an empty map leaves the url unchanged. The first entry
        // adds "?" and each later entry adds "&".
        StringBuffer paramsStr = null;
        if (params != null) {
            Set<String> paramNames = params.keySet();
            Object value;
            // Names and values are appended as given, without encoding, in the map's iteration
            // order, and a null value appears as "null". For example, {a=1, b=x} on "/p" gives
            // "/p?a=1&b=x".
            for (String paramName : paramNames) {
                value = params.get(paramName);
                if (paramsStr == null) {
                    paramsStr = new StringBuffer();
                    paramsStr.append("?");
                } else {
                    paramsStr.append("&");
                }
                paramsStr.append(paramName);
                paramsStr.append("=");
                paramsStr.append(value);
            }
            if (paramsStr != null) {
                url += paramsStr.toString();
            }
        }
        return url;
    }

    public static String urlDecode(String query) {
        String encode = "";
        try {
            if (query!= null
                    && !"".equals(query)) {
                // Decoding turns "+" into a space and %XX escapes into UTF-8 characters. A
                // malformed escape throws IllegalArgumentException, which this method does not
                // catch.
                encode = URLDecoder.decode(query,"UTF-8");
            } else {
                encode = "";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encode;
    }
}
