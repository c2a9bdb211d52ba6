package com.evvidor.mobile.sso.android.pkitokenmobile;

import android.util.Log;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/* STG only: HttpsURLConnection trusts every certificate and host name until PROD is chosen again. */
public class NukeSSLCerts {
    private static final String TAG = NukeSSLCerts.class.getSimpleName();
    private static final SSLSocketFactory DEFAULT_FACTORY = HttpsURLConnection.getDefaultSSLSocketFactory();
    private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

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

    /* the platform's checks again, for PROD */
    public static void restore() {
        HttpsURLConnection.setDefaultSSLSocketFactory(DEFAULT_FACTORY);
        HttpsURLConnection.setDefaultHostnameVerifier(DEFAULT_VERIFIER);
    }
}
