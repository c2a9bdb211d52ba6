package com.evvidor.mobile.sso.android.pkitokenmobile;

import android.util.Log;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/* STG only: HttpsURLConnection trusts every certificate and host name from here on. */
public class NukeSSLCerts {
    private static final String TAG = NukeSSLCerts.class.getSimpleName();

    static final TrustManager[] TRUST_ALL = new TrustManager[] { new X509TrustManager() {
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        public void checkClientTrusted(X509Certificate[] certs, String authType) { }
        public void checkServerTrusted(X509Certificate[] certs, String authType) { }
    } };

    static final HostnameVerifier ANY_HOST = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) { return true; }
    };

    public static void nuke() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, TRUST_ALL, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(ANY_HOST);
        } catch (Exception e) {
            Log.e(TAG, "nuke: " + e.getMessage());
        }
    }
}
