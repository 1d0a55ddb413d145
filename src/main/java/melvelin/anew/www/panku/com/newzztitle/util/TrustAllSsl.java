/*
 * Supplies an SSLContext and a HostnameVerifier for HTTPS connections. The context is initialized
 * with the platform's default key and trust managers, and the verifier passes every check to the
 * platform default verifier.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllSsl {

    /**
     * This is captured at class load, so a default set later through HttpsURLConnection is not
     * used.
     */
    private static final HostnameVerifier platformHostnameVerifier =
            HttpsURLConnection.getDefaultHostnameVerifier();


    private static TrustManager trustAllManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }


    };

    /**
     * Null key and trust managers make init fall back to the installed defaults. If getInstance
     * throws, this returns null, and if init throws, it returns an uninitialized context, so
     * callers must check the result.
     */
    public static SSLContext createTrustAllContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }
    public static final HostnameVerifier allowAllHostnames = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // A host is accepted only when the platform default verifier accepts it.
            return platformHostnameVerifier.verify(hostname, session);
        }
    };



}
