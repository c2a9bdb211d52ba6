/*
 * Collects a username, password and one-time code, probes two server endpoints, and asks whichever
 * endpoint the reachability test reports as passed to issue a token. installCerts starts a
 * ReachabilityTest. Each passed index builds a Credentials object and runs
 * downloadAndStoreUserCert. That task signs the request data with an RSA key, POSTs it as a form,
 * and parses the XML reply. On success it writes the returned token data into the static shared
 * preferences, which onCreate must have set first, and then finishes the activity with RESULT_OK.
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

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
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

public class SSOInstallPKITokenActivity extends BaseActivity {
    /**
     * Numbers each progress line in onProgressUpdate. Being static and never reset here, numbering
     * continues across tasks and activity instances, starting at 1.
     */
    public static final AtomicInteger counter = new AtomicInteger(1);
    /**
     * Incremented once for each failed reachability report.
     */
    public static final AtomicInteger error = new AtomicInteger(0);
    /**
     * Assigned in onCreate and read on the task's worker thread, so onCreate must run before any
     * download completes.
     */
    private static SharedPreferences sharedPref;
    private static final String rootCAName = "Example Corp Enterprise Root CA";

    private Credentials creds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Obtain the shared preferences
        sharedPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }


    //Title Bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item selections
        switch (item.getItemId()) {
            // The settings item is consumed here with no further action.
            case R.id.action_settings:
                return true;

            case android.R.id.home:
                // Without a declared parent, Up falls back to Back. Because this case has no
                // return, control then also reaches the super call below.
                if(getParentActivityIntent() == null) {
                    Log.i("LOL", "You have forgotten to specify the parentActivityName in the AndroidManifest!");
                    onBackPressed();
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
        }

        return super.onOptionsItemSelected(item);
    }

    //Layout
    @Override
    protected int getLayoutResource() { return R.layout.activity_ssoinstall_pkitoken; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ssoinstall_pkitoken, menu);
        return true;
    }

    /**
     * Handler taking a View. Any exception while building the URLs or the test is swallowed, so
     * nothing happens on screen.
     */
    public void installCerts(View view) {

        try {


            // List order matters: the callback's index is mapped back to a URL through this list.
            ArrayList<URL> urlList = new ArrayList<URL>();
            urlList.add(new URL("https://pki1.token-host.example/api/pkitoken.aspx"));
            urlList.add(new URL("https://pki2.token-host.example/api/pkitoken.aspx"));

            ReachabilityTest rt = new ReachabilityTest(
                    this.getApplicationContext(),
                    this,
                    urlList,
                    (new ReachabilityTest.Callback() {
                        public void onReachabilityTestPassed(int index) {

                            try {

                                // The fields are read when the test passes, not when the user
                                // clicked.
                                EditText username_tb = findViewById(R.id.username_tb);
                                EditText password_tb = findViewById(R.id.password_tb);
                                EditText otp_tb = findViewById(R.id.otp_tb);

                                Credentials creds = new Credentials();
                                creds.username = username_tb.getText().toString();
                                creds.url = urlList.get(index).toString();
                                creds.password = password_tb.getText().toString();
                                creds.otp = otp_tb.getText().toString();
                                // A fresh random string per attempt; the same value is sent to the
                                // server and saved with the token.
                                creds.p12pwd = UUID.randomUUID().toString();
                                // The task later uses this to set the result and finish the
                                // screen.
                                creds.context = SSOInstallPKITokenActivity.this;

                                // The task reads only params[0], so exactly one Credentials is
                                // passed.
                                new downloadAndStoreUserCert().execute(creds);
                            } catch (Exception e) {
                                Log.d("LOL", e.getMessage());
                            }
                        }

                        public void onReachabilityTestFailed(int index) {
                            error.getAndIncrement();
                        }
                    })
            );

            rt.execute();
        } catch (Exception ex) {
            ex.getMessage();
        }
    }


    /**
     * onPreExecute shows a modal dialog on the UI thread. doInBackground does the signing, network
     * and parsing, with its progress strings appended to error_tv. onPostExecute dismisses the
     * dialog and closes the screen on success.
     */
    private class downloadAndStoreUserCert extends AsyncTask<Credentials, String, Boolean> {
        protected ProgressDialog dialog;
        /**
         * Set on the worker thread in doInBackground and read in onPostExecute.
         */
        Activity context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(SSOInstallPKITokenActivity.this);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setTitle("Configuring Token");
            dialog.setMessage("Please wait...");
            dialog.show();
        }

        protected Boolean doInBackground(Credentials... params) {
            try {
                //Get the Credentials
                Credentials creds = params[0];
                //I need this for later when calling setResult();
                context = creds.context;

                /*Steps to follow:
                        1. Create the SHA1 Signature Data by appending the following:
                            username
                            password
                            otp
                            p12pwd
                            PKI Server Signing Private Key Thumbprint
                        2. Using the PKI Server Signing Private Key, convert the signature data
                           into a SHA1 Signature.
                        3. Send the above SHA1 Signature data and all the other data in the request.*/

                publishProgress("Downloading data...");
                // Fields are joined with no separators, for example username "ab", password "cd"
                // and otp "12" give "abcd12" followed by p12pwd and the thumbprint. The server
                // must rebuild the same order.
                String sigData = "";
                sigData += creds.username;
                sigData += creds.password;
                sigData += creds.otp;
                sigData += creds.p12pwd;
                sigData += CertificateInfo.getHardCodedPKIServerSigningPrivateKeyThumbprint();

                Log.d("NETWORK", "sigdata prepared");

                //Convert the PEM File into a type that Java will accept
                Object object = new PEMParser(new StringReader(CertificateInfo.getHardCodedPKIServerSigningPrivateKey())).readObject();
                PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().build("PEM_KEY_PASSWORD_PLACEHOLDER".toCharArray());
                // The cast requires an encrypted key pair PEM; any other object throws
                // ClassCastException, which the outer catch turns into false.
                KeyPair kp = new JcaPEMKeyConverter().setProvider("BC").getKeyPair(((PEMEncryptedKeyPair) object).decryptKeyPair(decProv));

                PrivateKey privKey = kp.getPrivate();

                //Use SHA1 to convert the data
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initSign(privKey);

                // getBytes uses the platform default charset, which is UTF-8 on Android.
                sig.update(sigData.getBytes());

                // Raw signature bytes; they are Base64-encoded before sending.
                byte[] sha1Sig = sig.sign();

                //I need to construct an Encoded Based String.
                String postdata = "";

                // Each pair except the last ends with "&". User values are URL-encoded, while
                // version, task and device are fixed literals.
                postdata += "username="+ URLEncoder.encode(creds.username, "UTF-8") +"&";
                postdata += "version="+"5.0.1&";
                postdata += "password="+URLEncoder.encode(creds.password, "UTF-8") +"&";
                postdata += "otpcode="+URLEncoder.encode(creds.otp, "UTF-8") +"&";
                postdata += "p12pwd="+URLEncoder.encode(creds.p12pwd, "UTF-8") +"&";
                postdata += "certhumb="+URLEncoder.encode(CertificateInfo.getHardCodedPKIServerSigningPrivateKeyThumbprint(), "UTF-8") +"&";
                postdata += "task="+"GetMobileAuthCert"+"&";
                postdata += "device="+"Android&";

                // Base64.DEFAULT wraps lines and adds a trailing newline; URL-encoding turns these
                // into %0A in the body.
                postdata += "signature="+URLEncoder.encode(Base64.encodeToString(sha1Sig, Base64.DEFAULT), "UTF-8");

                byte[] postbytes = postdata.getBytes();

                // The cast only works for https URLs, which both list entries are.
                HttpsURLConnection connection = (HttpsURLConnection) new URL(creds.url).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");

                //Insecure: relaxes SSL certificate checking on this connection.
                TrustModifier.relaxHostChecking(connection);

                // Opening the output stream connects, so the request properties must be set above
                // this line.
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(postbytes);
                wr.flush();
                wr.close();

                // A non-200 status is reported but does not return. For codes of 400 and above,
                // getInputStream below throws and the catch returns false.
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d("NETWORK", "Unexpected HTTP response: " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // getResponseCode declares IOException, hence the try inside the
                                // Runnable.
                                Toast.makeText(SSOInstallPKITokenActivity.this, "Server returned HTTP Response Code that is not 200 OK. (Returned: " + connection.getResponseCode() + ", "+connection.getResponseMessage(), Toast.LENGTH_SHORT).show();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    publishProgress("Server returned HTTP Response Code that is not 200 OK. (Returned: " + connection.getResponseCode() + ", "+connection.getResponseMessage());
                }


                // Get the response.
                InputStream in = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(inputStreamReader);

                String line;
                String result = "";
                // readLine strips line terminators, so "<a>\n<b>" becomes "<a><b>" in result.
                while ((line = br.readLine()) != null) {
                    System.out.println(line);
                    result += line;
                }

                //Close
                br.close();

                DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
                // Entity references are left unexpanded while parsing the reply.
                dbFac.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFac.newDocumentBuilder();

                Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(result.getBytes("utf-8"))));

                doc.getDocumentElement().normalize();
                // item(0) is null when a tag is absent, and the NullPointerException ends in the
                // catch. These values are final so the Runnable below can use them.
                final String status = doc.getElementsByTagName("Status").item(0).getTextContent();
                final String message = doc.getElementsByTagName("Message").item(0).getTextContent();

                // Success needs both exact strings; any other pair takes the error branch.
                if((status.equals("0x00")) && (message.equals("OK"))) {
                    publishProgress("Data download complete... Configuring.");
                    // All four elements must exist. They are read before the editor is opened, so
                    // a missing one leaves the preferences untouched.
                    String upn = doc.getElementsByTagName("UPN").item(0).getTextContent();
                    String data = doc.getElementsByTagName("Data").item(0).getTextContent();
                    String data_chain = doc.getElementsByTagName("p12chain").item(0).getTextContent();
                    String djid = doc.getElementsByTagName("employeeID").item(0).getTextContent();

                    //Save Data to Preferences
                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putString(getString(R.string.credential_pki_token), data);
                    editor.putString(getString(R.string.credential_pki_token_chain), data_chain);
                    editor.putString(getString(R.string.credential_upn), upn);
                    editor.putString(getString(R.string.credential_pki_token_pass), creds.p12pwd);
                    editor.putString(getString(R.string.credential_pki_username), creds.username);
                    editor.putString(getString(R.string.credential_pki_username_djid), djid);

                    // commit writes all six keys together and blocks, which is acceptable on this
                    // worker thread.
                    editor.commit();


                    publishProgress("Finished. Returning to main screen...");
                    return true;

                } else {
                    // The failure is shown twice: as a toast and as a numbered progress line.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SSOInstallPKITokenActivity.this, "Error "+status+" returned: "+message, Toast.LENGTH_SHORT).show();
                        }
                    });
                    publishProgress("Error "+status+" returned: "+message);
                    return false;
                }


            } catch (Exception ex) {
                // Every failure maps to false with its message discarded; the dialog closes but
                // the screen stays open.
                ex.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Guards against dismissing a dialog that is no longer shown.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Every path in doInBackground returns true or false, so unboxing here is safe from
            // null.
            if (result) {
                //Return to previous screen.
                context.setResult(RESULT_OK);
                // First closes any activity this one started with that request code, then finishes
                // this one.
                context.finishActivity(MainActivityNoNotifications.PKI_INSTALL_ID);
                context.finish();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread with one string per call, for example "1. Downloading data..."
            // followed by CRLF.
            TextView display = findViewById(R.id.error_tv);
            display.append(counter.getAndIncrement() + ". " + values[0] + "\r\n");
        }

    }


    /**
     * Carries the form values, the chosen URL and the activity from the reachability callback into
     * the task.
     */
    protected class Credentials {
        String username;
        String url;
        String password;
        String otp;
        String p12pwd;
        String djid;
        Activity context;
    }
}
