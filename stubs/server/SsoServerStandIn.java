/*
 * Stand-in for the PKI server (api/pkitoken.aspx) and the SSO server (pinset.jsp, getapp.jsp,
 * postotp.jsp, fcmregister.jsp) that the app signs in to: a sign-in service, not rebuilt here.
 * Every answer is computed from what it is sent. It also takes POST /queue (username, appname),
 * the part of someone logging in to an app, which leaves a login request pending for the app.
 *
 * HTTPS on 127.0.0.1:443 (the PROD SSO host) with the certificate in stubs/server/server.p12,
 * which truststore.p12 holds, and on 127.0.0.2:443 (STG, PKI) with untrusted.p12, which the app
 * reaches only by trusting every certificate. stubs/hosts points the app's host names here. Run from the project's root, with BouncyCastle on the class path:
 *   java -cp <class path> stubs/server/SsoServerStandIn.java user:password [user:password ...]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keeps all state in memory maps, so a restart forgets issued tokens, PINs and pending requests,
 * and the CA key is made anew at each start. A client first gets a token from pkiToken, which
 * records the user's certificate in issued; pinSet, postOtp and fcmRegister accept only users
 * found there. queue adds a login request and wakes any getApp call waiting on the pending lock.
 * getApp shows the oldest request without removing it, and postOtp removes the request whose app
 * name matches.
 */
public class SsoServerStandIn {
    static final String DIR = "stubs/server/";
    static final String DOMAIN = "@corp.example";
    static final long PIN_VALID_MS = 12 * 60 * 60 * 1000L;
    static final long REQUEST_VALID_MS = 60 * 1000L;
    static final SecureRandom RANDOM = new SecureRandom();

    static final Map<String, String> passwords = new HashMap<>();          // username -> password
    static final Map<String, X509Certificate> issued = new ConcurrentHashMap<>(); // UPN -> its token's certificate
    static final Map<String, String> pins = new ConcurrentHashMap<>();      // UPN -> PIN
    static final Map<String, String> fcmTokens = new ConcurrentHashMap<>(); // UPN -> push token
    static final Map<String, LinkedList<Request>> pending = new HashMap<>(); // UPN -> login requests, oldest first

    static X509Certificate signingCert;
    static KeyPair caKeys;
    static X509Certificate caCert;

    static class Request {
        final String appName;
        final long expire;

        Request(String appName, long expire) {
            this.appName = appName;
            this.expire = expire;
        }
    }

    public static void main(String[] args) throws Exception {
        for (String user : args) {
            passwords.put(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
        }
        try (InputStream in = new FileInputStream(DIR + "pki-server-signing.crt")) {
            signingCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        caKeys = newKeyPair();
        // Made before any other certificate, while caCert is still null, so certificate() names it
        // as its own issuer; user certificates made later name it as issuer.
        caCert = certificate("CN=Example Corp Enterprise Root CA", caKeys.getPublic(), true);

        // 127.0.0.2 (STG and the PKI servers) with a certificate that no trust store holds, then PROD
        listen("127.0.0.2", "untrusted.p12");
        listen("127.0.0.1", "server.p12");
        System.out.println("SSO stand-in listening on 127.0.0.1:443 and 127.0.0.2:443 for " + passwords.keySet());
    }

    static void listen(String address, String keyStoreFile) throws Exception {
        char[] storePassword = "stand-in".toCharArray();
        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + keyStoreFile)) {
            serverStore.load(in, storePassword);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverStore, storePassword);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", SsoServerStandIn::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parseForm(exchange.getRequestBody());
            String answer;
            String type = "application/json";
            if (path.endsWith("/pkitoken.aspx")) {
                answer = pkiToken(form);
                type = "text/xml";
            } else if (path.endsWith("/pinset.jsp")) {
                answer = pinSet(form);
            } else if (path.endsWith("/getapp.jsp")) {
                answer = getApp(form);
            } else if (path.endsWith("/postotp.jsp")) {
                answer = postOtp(form);
            } else if (path.endsWith("/fcmregister.jsp")) {
                answer = fcmRegister(form);
            } else if (path.equals("/queue")) {
                answer = queue(form);
            } else {
                reply(exchange, 404, "text/plain", "not found");
                return;
            }
            System.out.println("SSO stand-in " + path + " -> " + answer.replaceAll("<Data>.*</p12chain>", "..."));
            reply(exchange, 200, type, answer);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(exchange, 500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
            }
        }
    }

    /* task=GetMobileAuthCert: issues the user a key and certificate signed by the stand-in's CA */
    static String pkiToken(Map<String, String> f) throws Exception {
        String user = f.getOrDefault("username", "");
        String status;
        String message;
        if (!"GetMobileAuthCert".equals(f.get("task"))) {
            status = "0x01";
            message = "Unknown task";
        } else if (!thumbprint(signingCert).equalsIgnoreCase(f.getOrDefault("certhumb", ""))) {
            status = "0x02";
            message = "Unknown signing certificate";
        } else if (!verify(signingCert.getPublicKey(), user + f.get("password") + f.get("otpcode")
                + f.get("p12pwd") + f.get("certhumb"), Base64.getMimeDecoder(), f.get("signature"))) {
            status = "0x03";
            message = "Signature verification failed";
        } else if (!f.getOrDefault("password", "").equals(passwords.get(user))) {
            status = "0x04";
            message = "Invalid username or password";
        } else if (!f.getOrDefault("otpcode", "").matches("\\d+")) {
            status = "0x05";
            message = "Invalid one-time password";
        } else {
            String upn = user + DOMAIN;
            char[] p12pwd = f.get("p12pwd").toCharArray();
            KeyPair userKeys = newKeyPair();
            X509Certificate userCert = certificate("CN=" + upn, userKeys.getPublic(), false);
            KeyStore token = KeyStore.getInstance("PKCS12");
            token.load(null, null);
            token.setKeyEntry("token", userKeys.getPrivate(), p12pwd, new X509Certificate[] { userCert, caCert });
            KeyStore chain = KeyStore.getInstance("PKCS12");
            chain.load(null, null);
            chain.setCertificateEntry("ca", caCert);
            issued.put(upn, userCert);
            // Derived from the username's hash rather than looked up, e.g. a hash of -5 gives
            // floorMod 999995 and so E999995; the same name always gets the same ID.
            String employeeId = String.format("E%06d", Math.floorMod(user.toLowerCase().hashCode(), 1000000));
            return "<Response><Status>0x00</Status><Message>OK</Message><UPN>" + upn + "</UPN>"
                    + "<Data>" + p12(token, p12pwd) + "</Data><p12chain>" + p12(chain, p12pwd) + "</p12chain>"
                    + "<employeeID>" + employeeId + "</employeeID></Response>";
        }
        return "<Response><Status>" + status + "</Status><Message>" + message + "</Message></Response>";
    }

    static String pinSet(Map<String, String> f) {
        String upn = f.getOrDefault("username", "");
        String pin = f.getOrDefault("pin", "");
        if (!issued.containsKey(upn)) {
            return json("approval", 0, "PromptText", "Unknown user " + upn + ": install the PKI token first.");
        }
        if (pin.length() < 4) {
            return json("approval", 0, "PromptText", "The PIN must have at least 4 characters.");
        }
        pins.put(upn, pin);
        return json("approval", 1, "PromptText", "PIN set.",
                "PinExpire", System.currentTimeMillis() + PIN_VALID_MS);
    }

    /* the user's oldest pending login request; with none, waits up to serverWaitSec for one */
    static String getApp(Map<String, String> f) throws InterruptedException {
        String upn = f.getOrDefault("username", "");
        int waitSec = Integer.parseInt(f.getOrDefault("serverWaitSec", "0"));
        // The access code is random and only shown in the prompt text; nothing later checks it.
        String accessCode = Boolean.parseBoolean(f.get("enableGetAccessCode"))
                ? " Access code: " + String.format("%06d", RANDOM.nextInt(1000000)) : "";
        long end = System.currentTimeMillis() + waitSec * 1000L;
        synchronized (pending) {
            LinkedList<Request> requests = pending.computeIfAbsent(upn, k -> new LinkedList<>());
            // Expired requests are dropped before waiting, so only live ones are offered.
            requests.removeIf(r -> r.expire < System.currentTimeMillis());
            while (requests.isEmpty() && System.currentTimeMillis() < end) {
                // Woken by notifyAll in queue; the loop rechecks the list and the deadline because
                // wait can return early.
                pending.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            if (requests.isEmpty()) {
                return json("AppName", "", "PromptText", "No pending login requests after waiting "
                        + waitSec + " s." + accessCode, "YesText", "", "NoText", "", "AppExpire", 0);
            }
            Request r = requests.getFirst();
            return json("AppName", r.appName, "PromptText", "Log in to " + r.appName + "?" + accessCode,
                    "YesText", "Approve", "NoText", "Deny", "AppExpire", r.expire);
        }
    }

    static String postOtp(Map<String, String> f) throws Exception {
        String upn = f.getOrDefault("username", "");
        String appName = f.getOrDefault("appname", "");
        boolean approve = "1".equals(f.get("approval"));
        X509Certificate cert = issued.get(upn);
        if (cert == null || !verify(cert.getPublicKey(), signed(f, "username", "password", "keyid", "appver",
                "appname", "approval", "datetime"), Base64.getUrlDecoder(), f.get("signature"))) {
            return json("approval", "0", "PromptText", "Signature verification failed for " + upn + ".");
        }
        // When approving, the password field carries the PIN set through pinSet; a denial skips
        // this check.
        if (approve && !f.getOrDefault("password", "").equals(pins.get(upn))) {
            return json("approval", "0", "PromptText", "PIN incorrect, login to " + appName + " not approved.");
        }
        synchronized (pending) {
            LinkedList<Request> requests = pending.computeIfAbsent(upn, k -> new LinkedList<>());
            for (Iterator<Request> it = requests.iterator(); it.hasNext(); ) {
                Request r = it.next();
                if (r.appName.equals(appName)) {
                    it.remove();
                    if (r.expire < System.currentTimeMillis()) {
                        return json("approval", "3", "PromptText", "The login to " + appName + " has expired.");
                    }
                    // Approval codes: 1 approved, 2 denied, 3 expired, 4 none pending, 0 for a
                    // failed signature or PIN.
                    return json("approval", approve ? "1" : "2", "PromptText",
                            "Login to " + appName + (approve ? " approved." : " denied."));
                }
            }
        }
        return json("approval", "4", "PromptText", "No pending login to " + appName + ".");
    }

    static String fcmRegister(Map<String, String> f) throws Exception {
        String upn = f.getOrDefault("username", "");
        X509Certificate cert = issued.get(upn);
        if (cert == null || !verify(cert.getPublicKey(), signed(f, "username", "appver", "fcmcode"),
                Base64.getUrlDecoder(), f.get("signature"))) {
            return json("rcode", "1");
        }
        // The push token is only stored; nothing here sends pushes to it.
        fcmTokens.put(upn, f.get("fcmcode"));
        return json("rcode", "0");
    }

    static String queue(Map<String, String> f) {
        String upn = f.getOrDefault("username", "");
        synchronized (pending) {
            pending.computeIfAbsent(upn, k -> new LinkedList<>())
                    .add(new Request(f.get("appname"), System.currentTimeMillis() + REQUEST_VALID_MS));
            pending.notifyAll();
        }
        return json("queued", f.get("appname"));
    }

    /* the values joined as the app's GlobalUtilsAndHelpers.getParamString joins its HashMap */
    static String signed(Map<String, String> form, String... keys) {
        Map<String, String> map = new HashMap<>();
        for (String key : keys) {
            map.put(key, form.getOrDefault(key, ""));
        }
        StringBuilder b = new StringBuilder();
        for (String value : map.values()) {
            b.append(value);
        }
        return b.toString();
    }

    static boolean verify(PublicKey key, String data, Base64.Decoder decoder, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            return sig.verify(decoder.decode(signature.replaceAll("\\s", "")));
        } catch (Exception e) {
            return false;
        }
    }

    static String thumbprint(X509Certificate cert) throws Exception {
        return String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())));
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    static X509Certificate certificate(String subject, PublicKey key, boolean isCa) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                caCert == null ? new X500Name(subject) : new X500Name(caCert.getSubjectX500Principal().getName()),
                new BigInteger(64, RANDOM), new Date(now - 60000), new Date(now + 365L * 24 * 3600 * 1000),
                new X500Name(subject), key);
        if (isCa) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    static String p12(KeyStore store, char[] password) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static Map<String, String> parseForm(InputStream body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static String json(Object... keysAndValues) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            b.append(i == 0 ? "" : ",").append('"').append(keysAndValues[i]).append("\":");
            b.append(value instanceof Number ? value.toString()
                    : '"' + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + '"');
        }
        return b.append('}').toString();
    }

    static void reply(HttpExchange exchange, int code, String type, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
