/*
 * Enrolls the device for PKI token sign-in. installCerts runs ReachabilityTest against two server
 * URLs. On success it gathers username, password and one-time code from the form, makes a random
 * PKCS#12 password, and starts downloadAndStoreUserCert. That task signs the values, posts them as
 * a form over HTTPS and parses the XML reply. On status 0x00 with message OK, it stores the
 * returned certificate data, chain, UPN, employee ID and generated password in the preferences
 * file, then registers the Firebase token. sharedPref is set in onCreate and must be set before
 * the task runs. Success finishes the activity with RESULT_OK.
 */
package com.evvidor.mobile.sso.android.pkitokenmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class SSOInstallPKIToken extends BaseActivity {
    /**
     * Static and reassigned in each onCreate; the background task reads it, so it refers to the
     * preferences of whichever instance was created last.
     */
    private static SharedPreferences sharedPref;
    private static final String rootCAName = "Example Enterprise Root CA";
    /**
     * Carries the form values, the reached server URL and the generated PKCS#12 password from the
     * UI thread into the download task.
     */
    protected class Credentials
    {
        String username;
        String url;
        String password;
        String otp;
        String p12pwd;
        String djid;
        Activity context;
    }
    /**
     * counter numbers progress lines from 1 and is never reset, so numbering continues across
     * attempts. error is incremented on each failed reachability test.
     */
    public static final AtomicInteger counter = new AtomicInteger(1);
    public static final AtomicInteger error = new AtomicInteger(0);
    private Credentials creds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        // Up navigation: without a declared parent activity the press acts as Back; otherwise
        // navigateUpFromSameTask returns to the parent. Both paths then fall through to super.
        if (id == android.R.id.home) {
            if (getParentActivityIntent() == null) {
                Log.i("LOL", "You have forgotten to specify the parentActivityName in the AndroidManifest!");
                onBackPressed();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_ssoinstall_pkitoken;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ssoinstall_pkitoken, menu);
        return true;
    }

    /**
     * View-click handler that only starts the reachability test; the form is read and submitted
     * later, inside its callback on the UI thread.
     */
    public void installCerts(View v) {
        try {
            final ArrayList<URL> urlList = new ArrayList<>();
            // Order matters: index 0 is the primary server, and index 1 is the fallback
            // ReachabilityTest tries when the primary host does not resolve.
            urlList.add(new URL("https://pki1.corp.example/api/pkitoken.aspx"));
            urlList.add(new URL("https://pki2.corp.example/api/pkitoken.aspx"));

            new ReachabilityTest(getApplicationContext(), SSOInstallPKIToken.this, urlList, new ReachabilityTest.Callback() {

                @Override
                public void onReachabilityTestPassed(int index) {
                    try {
                        EditText username_tb = findViewById(R.id.username_tb);
                        EditText password_tb = findViewById(R.id.password_tb);
                        EditText otp_tb = findViewById(R.id.otp_tb);
                        Credentials creds = new Credentials();
                        creds.username = username_tb.getText().toString();
                        creds.url = urlList.get(index).toString();
                        creds.password = password_tb.getText().toString();
                        creds.otp = otp_tb.getText().toString();
                        creds.p12pwd = UUID.randomUUID().toString();
                        creds.context = SSOInstallPKIToken.this;
                        new downloadAndStoreUserCert().execute(creds);
                    } catch (Exception e) {
                        Log.d("LOL", e.getMessage());
                    }
                }

                @Override
                public void onReachabilityTestFailed(int index) {
                    // A failed test only bumps error; the form is not submitted.
                    error.getAndIncrement();
                }
            }).execute();


        } catch (Exception ex) {
            String msg = ex.getMessage();
        }
    }

    /**
     * Performs enrollment off the UI thread. onPreExecute shows a blocking dialog, doInBackground
     * does the network and storage work, onProgressUpdate appends status lines, and onPostExecute
     * dismisses the dialog and finishes the activity on success.
     */
    private class downloadAndStoreUserCert extends AsyncTask<Credentials, String, Boolean> {
        Activity context;
        protected ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(SSOInstallPKIToken.this);
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setTitle("Configuring Token");
            dialog.setMessage("Please wait...");
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Credentials... params) {
            try {
                Credentials creds = params[0];
                // Saved for onPostExecute, which uses it to set the result and finish.
                context = creds.context;
                publishProgress("Downloading data...");
                // The signed string is username, password, one-time code, PKCS#12 password and the
                // signing key's thumbprint, joined without separators; for example "bob", "pw",
                // "123", "x" and thumbprint "T" give "bobpw123xT".
                String sigData = creds.username;
                sigData += creds.password;
                sigData += creds.otp;
                sigData += creds.p12pwd;
                sigData += CertificateInfo.getHardCodedPKIServerSigningPrivateKeyThumbprint();

                // The PEM text must decode to an encrypted key pair; otherwise the cast throws
                // ClassCastException and the outer catch returns false. BouncyCastle decrypts it,
                // and the "BC" provider converts it to a JCA private key.
                Object object = new PEMParser(new StringReader(CertificateInfo.getHardCodedPKIServerSigningPrivateKey())).readObject();
                PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().build("PEM_KEY_PASSWORD_PLACEHOLDER".toCharArray());
                PrivateKey privKey = new JcaPEMKeyConverter().setProvider("BC").getKeyPair(((PEMEncryptedKeyPair) object).decryptKeyPair(decProv)).getPrivate();

                Signature instance = Signature.getInstance("SHA1withRSA");
                instance.initSign(privKey);
                // getBytes() uses the platform default charset, which is UTF-8 on Android,
                // matching the UTF-8 URL encoding below.
                instance.update(sigData.getBytes());

                byte[] sha1Sig = instance.sign();

                // Every value is URL-encoded. The signature is DEFAULT Base64, which contains line
                // breaks; URL encoding turns them into %0A.
                String postdata = "username=" + java.net.URLEncoder.encode(creds.username, "UTF-8") + "&";
                postdata += "version="+"5.0.1"+"&";
                postdata += "password=" + java.net.URLEncoder.encode(creds.password, "UTF-8") + "&";
                postdata += "otpcode=" + java.net.URLEncoder.encode(creds.otp, "UTF-8")+"&";
                postdata += "p12pwd=" + java.net.URLEncoder.encode(creds.p12pwd,"UTF-8")+"&";
                postdata += "certhumb="+ java.net.URLEncoder.encode(CertificateInfo.getHardCodedPKIServerSigningPrivateKeyThumbprint(),"UTF-8")+"&";
                postdata += "task=GetMobileAuthCert&";
                postdata += "device=" + "Android" + "&";
                postdata += "signature=" + java.net.URLEncoder.encode(Base64.encodeToString(sha1Sig, Base64.DEFAULT), "UTF-8");
                byte[] postbytes=postdata.getBytes();

                URL url = new URL(creds.url);

                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(true);

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");

                TrustModifier.relaxHostChecking(connection);

                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.write(postbytes);
                out.flush();
                out.close();

                // A non-200 status is only reported. Execution goes on, and getInputStream then
                // throws for 4xx and 5xx codes, which ends the task with false.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d("NETWORK", "Unexpected HTTP response: " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    // Toasts must be shown on the UI thread. getResponseCode can throw
                    // IOException, so the runnable catches it itself.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(SSOInstallPKIToken.this, "Server returned HTTP Response Code that is not 200 OK. (Returned: " + connection.getResponseCode() + ", " + connection.getResponseMessage(), Toast.LENGTH_SHORT).show();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    publishProgress("Server returned HTTP Response Code that is not 200 OK. (Returned: " + connection.getResponseCode() + ", " + connection.getResponseMessage());
                }
                InputStream stream = connection.getInputStream();
                InputStreamReader isReader = new InputStreamReader(stream);
                BufferedReader br = new BufferedReader(isReader);
                String line;
                String result = "";
                // Lines are joined without their breaks, so multi-line text such as the Base64 in
                // Data arrives as one unbroken string.
                while ((line= br.readLine())!=null) {
                    System.out.println(line);
                    result += line;
                }
                br.close();

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Do not expand entities from the server response
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(result.getBytes("utf-8"))));
                doc.getDocumentElement().normalize();

                // Each lookup takes the first element with that tag anywhere in the document. A
                // missing tag makes item(0) null, and the resulting NullPointerException is turned
                // into false by the outer catch, with no message.
                final String status = doc.getElementsByTagName("Status").item(0).getTextContent();
                final String message = doc.getElementsByTagName("Message").item(0).getTextContent();

                // Success requires both exact strings; anything else reports the server's status
                // and message and returns false.
                if (status.equals("0x00") && message.equals("OK")) {
                    publishProgress("Data download complete... Configuring.");
                    String upn = doc.getElementsByTagName("UPN").item(0).getTextContent();
                    String data = doc.getElementsByTagName("Data").item(0).getTextContent();
                    String data_chain = doc.getElementsByTagName("p12chain").item(0).getTextContent();
                    String djid = doc.getElementsByTagName("employeeID").item(0).getTextContent();

                    // GlobalUtilsAndHelpers reads these keys: credential_pki_token and
                    // credential_pki_token_pass open the PKCS#12 store, and credential_upn is the
                    // registered username. commit runs before storeFCMKey so it sees the new
                    // values.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(getString(R.string.credential_pki_token), data);
                    editor.putString(getString(R.string.credential_pki_token_chain), data_chain);
                    editor.putString(getString(R.string.credential_upn), upn);

                    editor.putString(getString(R.string.credential_pki_token_pass), creds.p12pwd);
                    editor.putString(getString(R.string.credential_pki_username), creds.username);
                    editor.putString(getString(R.string.credential_pki_username_djid), djid);
                    editor.commit();

                    // Registers the current Firebase token for the UPN just stored. getToken can
                    // return null, and then storeFCMKey does nothing.
                    GlobalUtilsAndHelpers.storeFCMKey(FirebaseInstanceId.getInstance().getToken(), SSOInstallPKIToken.this.getApplicationContext());
                    publishProgress("Finished. Returning to main screen...");
                } else {
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            Toast.makeText(SSOInstallPKIToken.this, "Error " + status + " returned: " + message, Toast.LENGTH_SHORT).show();
                        }
                    });
                    publishProgress("Error "+status+" returned: "+message);
                    return false;
                }
            } catch (Exception e1) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // On success the activity reports RESULT_OK and closes. On failure it stays open with
            // the status lines in error_tv, so the user can try again.
            if (result)
            {
                context.setResult(Activity.RESULT_OK);
                context.finishActivity(MainActivityNoNotifications.PKI_INSTALL_ID);
                context.finish();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread and numbers each line with the static counter.
            TextView display = findViewById(R.id.error_tv);
            display.append(counter.getAndIncrement() + ". " + values[0] + "\r\n");
        }
    }
}
