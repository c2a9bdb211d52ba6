/*
 * Static helpers shared across the app: picking the server base URL from a stored flag, joining
 * form values into the string that gets signed, showing toasts, and registering a Firebase
 * messaging token with the server. storeFCMKey ties these together. It reads the stored UPN and
 * PKCS#12 credential from one private preferences file and builds its URL with get_post_base.
 * Volley then calls the overridden getParams, where the key is loaded and the values are signed
 * before sending. The install activity must already have written the UPN, token and token
 * password. If the UPN is missing the call returns early; if the token is missing an empty form is
 * posted.
 */
package com.evvidor.mobile.sso.android.pkitokenmobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalUtilsAndHelpers {
    private static final String TAG = GlobalUtilsAndHelpers.class.getSimpleName();

    public GlobalUtilsAndHelpers(Context ctx) {

    }

    /**
     * Returns the production base unless the stored flag is explicitly false; a missing key counts
     * as true, so a fresh install uses production. Callers append a page name to the result.
     */
    public static String get_post_base(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        boolean useProd = sharedPref.getBoolean(ctx.getString(R.string.url_base_use_prod), true);
        return (useProd ? ctx.getString(R.string.url_base_prod) : ctx.getString(R.string.url_base_stg));
    }

    /**
     * Joins only the values, with no keys or separators, in the map's iteration order. For a
     * HashMap that order follows hashing rather than the order of put calls, so values "a" and "b"
     * can give "ab" or "ba". An empty map gives "".
     */
    public static String getParamString(Map<String, String> params) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> pair : params.entrySet()) {
            b.append(pair.getValue());
        }
        return b.toString();
    }

    /**
     * Like getParamString, but only the first value of each list is used and any others are
     * dropped. An empty list throws IndexOutOfBoundsException.
     */
    public static String getParamStringLegacy(Map<String, List<String>> params) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, List<String>> pair : params.entrySet()) {
            b.append(pair.getValue().get(0));
        }
        return b.toString();
    }

    /**
     * Toast.show needs a thread with a Looper, normally the UI thread.
     */
    public static void makeToast(String text, Context ctx) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    public static void storeFCMKey(String token, Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String upn = sharedPref.getString(ctx.getString(R.string.credential_upn), "N/A");
        // "N/A" is the default read back when no UPN was stored, so a missing UPN, a null token or
        // a literal "N/A" token ends the call silently.
        if(upn == null || upn.equalsIgnoreCase("N/A") || token == null || token.equalsIgnoreCase("N/A")) { return; }
        try {
            // The dialog cannot be cancelled and is dismissed only by the response or error
            // listener, so it stays up until Volley reports one outcome.
            final ProgressDialog dialog = new ProgressDialog(ctx);
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setTitle("Updating Firebase token...");
            dialog.setMessage("Please wait.");
            dialog.show();
            if(!sharedPref.getBoolean(ctx.getString(R.string.url_base_use_prod), true)) {
                NukeSSLCerts.nuke();
            }
            String url = GlobalUtilsAndHelpers.get_post_base(ctx) + "fcmregister.jsp";
            // A new request queue is created on every call rather than shared.
            RequestQueue requestQueue = Volley.newRequestQueue(ctx);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The body is parsed only to log rcode; a non-JSON body or missing field is
                    // printed and otherwise ignored, with no retry or user message.
                    dialog.dismiss();
                    Log.d(TAG, response);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        Log.d(TAG, jsonResponse.getString("rcode"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog.dismiss();
                    Log.e(TAG, "Exception: " + error.getMessage());
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map;
                    try {
                        String userCertPassword = sharedPref.getString(ctx.getString(R.string.credential_pki_token_pass), "");
                        byte[] userCert = Base64.decode(sharedPref.getString(ctx.getString(R.string.credential_pki_token), ""), Base64.DEFAULT);
                        KeyStore pkcs12ks = KeyStore.getInstance("pkcs12");
                        pkcs12ks.load(new ByteArrayInputStream(userCert), userCertPassword.toCharArray());
                        Enumeration<String> aliases = pkcs12ks.aliases();
                        List<String> aliasesList = Collections.list(aliases);
                        // The second alias is used when there is more than one and it is a key
                        // entry; otherwise the first. For example, aliases [cert, key] pick "key",
                        // and a single [key] picks it directly. An empty store throws here.
                        PrivateKey pk = (PrivateKey) pkcs12ks.getKey(aliasesList.size() > 1 && pkcs12ks.isKeyEntry(aliasesList.get(1)) ? aliasesList.get(1) : aliasesList.get(0), userCertPassword.toCharArray());
                        map = new HashMap<String, String>();
                        map.put("username", upn);
                        map.put("appver", MainActivityNoNotifications.APP_VERSION);
                        map.put("fcmcode", token);
                        // The signature covers only username, appver and fcmcode, joined in
                        // HashMap order. Signature, os and osver are added afterwards and are not
                        // signed.
                        String forSign = GlobalUtilsAndHelpers.getParamString(map);
                        Signature sig = Signature.getInstance("SHA1withRSA");
                        sig.initSign(pk);
                        sig.update(forSign.getBytes("UTF-8"));
                        byte[] signature = sig.sign();
                        // URL_SAFE uses - and _ in place of + and /; without NO_WRAP the output
                        // still carries line breaks.
                        map.put("signature", Base64.encodeToString(signature, Base64.URL_SAFE));
                        map.put("os", "android");
                        map.put("osver", Build.VERSION.RELEASE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        GlobalUtilsAndHelpers.makeToast("Error: "+e.getMessage(),ctx);
                        // A failure while loading or signing shows a toast and sends an empty form
                        // instead of cancelling the request.
                        map = new HashMap<String, String>();
                    }

                    return(map);
                }
            };
            requestQueue.add(stringRequest);
        } catch (Exception e1) {
            Log.e("ERROR", e1.getMessage());
        }
    }
}
