package com.evvidor.mobile.sso.android.pkitokenmobile;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/* Relaxes certificate and host name checking on one HttpsURLConnection. */
public class TrustModifier {

    public static void relaxHostChecking(HttpsURLConnection connection) throws GeneralSecurityException {
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, NukeSSLCerts.TRUST_ALL, new SecureRandom());
        connection.setSSLSocketFactory(sc.getSocketFactory());
        connection.setHostnameVerifier(NukeSSLCerts.ANY_HOST);
    }
}
