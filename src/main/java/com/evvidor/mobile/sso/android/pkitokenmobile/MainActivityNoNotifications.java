/*
 * Shows the main screen of a PKI sign-in helper. A user with a stored PKCS#12 credential and PIN
 * fetches a pending app login from a server, sees it as a swipeable card with a countdown, and
 * posts back a signed approve or deny. The toolbar refresh item, or an intent extra containing
 * "Approve Login", calls getAppList, which checks the credential and PIN in SharedPreferences,
 * POSTs to getapp.jsp and builds an AppAuthCard. The card's buttons or a swipe call checkCerts,
 * which signs the answer with the stored private key and POSTs it to postotp.jsp. onCreate must
 * run first because it assigns sharedPref, and menu-changing methods need onCreateOptionsMenu to
 * have set mMenu.
 */
package com.evvidor.mobile.sso.android.pkitokenmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.view.CardListView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityNoNotifications extends BaseActivity {

    /**
     * Sent as the "appver" field on every request this class makes, and included in the signed
     * fields of checkCerts.
     */
    public static String APP_VERSION = "1.0.0";
    /**
     * Sent as "keyid" among the signed fields in checkCerts.
     */
    public static String KEY_ID = "15";
    private static String TAG = MainActivityNoNotifications.class
            .getSimpleName();
    /**
     * Request codes for startActivityForResult; onActivityResult reacts only to PKI_INSTALL_ID
     * with RESULT_OK, so INSTALL_DJ_WIFI results pass through unhandled.
     */
    public static int PKI_INSTALL_ID = 1;
    public static int INSTALL_DJ_WIFI = 2;
    /**
     * Static view, counter, preferences and adapter are reassigned on each onCreate; the adapter
     * is also replaced on every getAppList response.
     */
    protected static CardListView listView;
    protected static AtomicInteger stepCounter;
    private static SharedPreferences sharedPref;
    protected static AppAuthArrayAdapter mCardArrayAdapter;
    protected String upn;
    protected String pki;
    protected String pin;
    protected Context mContext;
    protected Menu mMenu;
    /**
     * Holds the most recently started countdown; checkCerts, the card buttons and the timer's own
     * onFinish cancel it, and onFinish sets it back to null.
     */
    protected AppAuthCard.AuthCountDownTimer timer = null;
    /**
     * The card built by the latest getAppList response; checkCerts reads its header title as
     * "appname" and removes it from the adapter when the server answers.
     */
    protected AppAuthCard card;
    protected CardHeader header;

    /**
     * Each constant carries the string code sent as the "approval" field; this class sends only
     * APPROVED ("1") and DENIED ("2").
     */
    protected enum Login{
        SESSION_NULL("0"), APPROVED("1"), DENIED("2"), SESSION_EXPIRED("3"), APP_NAME_MISMATCH("4"), APP_VER_MISMATCH("5");
        private final String id;
        Login(String id) { this.id = id; }
        public String getValue() { return id; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        mContext = this;
        // A fresh counter per creation; nothing in this class reads or increments it.
        stepCounter = new AtomicInteger(0);
        listView = this.findViewById(R.id.appAuthList);

        // Every credential, PIN, server and wait-time value this class reads or writes lives in
        // this private preference file.
        sharedPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.toolbar);

        /* get rid of stupid NavigationIcon and any action it might have */
        toolbar.setNavigationIcon(null);

        // One listener dispatches all toolbar items by id; it always returns true, so each click
        // counts as handled.
        toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(item.getItemId() == R.id.action_refresh){
                            getAppList();
                        } else if(item.getItemId() == R.id.action_set_pin){
                            set_unset_pin();
                        } else if(item.getItemId() == R.id.action_install_uninstall_token){
                            install_uninstall_pki();
                        } else if(item.getItemId() == R.id.action_display_token){
                            displayFCMToken();
                        } else if(item.getItemId() == R.id.enable_get_server_access_code){
                            // Stores the opposite of the current check mark and then flips the
                            // mark to match; an unchecked item stores true and becomes checked,
                            // which is the state onCreateOptionsMenu restores later.
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean(getString(R.string.credential_enable_sac),
                                    !item.isChecked());    // using not condition (!) because code below keys off a checked item
                            if(item.isChecked()) {
                                item.setChecked(false);
                            } else { item.setChecked(true); }
                            editor.commit();
                        } else if (item.getItemId() == R.id.action_prod_stg_switch) {
                            switch_server(item);
                        } else if(item.getItemId() == R.id.action_set_server_wait_sec){
                            setServerWaitSec();
                        }else if (item.getItemId() == R.id.action_setup_djwifi) {
                            // The Wi-Fi setup screen opens only when both the UPN and the PKI
                            // token are stored; otherwise the token install flow starts instead.
                            if(!get_upn().equals("") && !get_pki().equals("")){
                                Intent intent = new Intent(getApplicationContext(),EnableDJWiFi.class);
                                startActivityForResult(intent, INSTALL_DJ_WIFI);
                            } else {
                                install_uninstall_pki();
                                makeToast(getString(R.string.error_credentials_not_set));
                            }
                        }
                        return true;
                    }
                });

        // A launch carrying an "action" extra that contains "Approve Login" anywhere in the text
        // triggers an immediate fetch, so a tapped notification opens straight onto the pending
        // request.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Log.d(TAG,"there are extras");
            String action = extras.getString("action");
            if (!TextUtils.isEmpty(action)) {
                if(action.contains("Approve Login")) {
                    Log.d(TAG, "Approve Login received");
                    getAppList();
                }
            }
        } else {
            Log.d(TAG,"there is no extras");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles an extra delivered while the activity already exists, using the same "Approve
        // Login" check as onCreate.
        super.onNewIntent(intent);

        // update the original intent, if needed
        setIntent(intent);

        Log.d(TAG,"onNewIntent : " + intent.getAction());

        // Reads from getIntent, which is correct only because setIntent just replaced it with the
        // new intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Log.d(TAG,"there are extras");
            String action = extras.getString("action");
            if (!TextUtils.isEmpty(action)) {
                if(action.contains("Approve Login")) {
                    Log.d(TAG, "Approve Login received");
                    getAppList();
                }
            }
        } else {
            Log.d(TAG,"there is no extras");
        }
    }

    private void displayFCMToken() {
        // Shows the Firebase token in a selectable TextView so it can be copied; the Ok handler is
        // empty because the dialog closes itself on any button.
        String token = FirebaseInstanceId.getInstance().getToken();
        TextView tv = new TextView(this);
        tv.setTextIsSelectable(true);
        tv.setText(token);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("FCM Token")
                .setView(tv)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        builder.show();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_main_activity_no_notifications;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_activity_no_notifications, menu);
        mMenu = menu;
        // Item titles follow stored state: the PIN and token items read "required" while the value
        // is absent and "not required" once it is set.
        if(get_pin().equals("")){
            menu.findItem(R.id.action_set_pin).setTitle(getString(R.string.pin_required));
        } else {
            menu.findItem(R.id.action_set_pin).setTitle(getString(R.string.pin_not_required));
        }

        if(get_pki().equals("")){
            menu.findItem(R.id.action_install_uninstall_token).setTitle(R.string.pki_required);
        } else {
            menu.findItem(R.id.action_install_uninstall_token).setTitle(R.string.pki_not_required);
        }
        // The check mark means staging: use_prod defaults to true, so a fresh install shows the
        // item unchecked.
        menu.findItem(R.id.action_prod_stg_switch).setChecked(!sharedPref.getBoolean(
                getString(R.string.url_base_use_prod), true));
        // The access-code item's check mark mirrors the stored flag, which defaults to false.
        menu.findItem(R.id.enable_get_server_access_code).setChecked(sharedPref.getBoolean(
                getString(R.string.credential_enable_sac), false));

        return true;
    }

    /**
     * Returns the stored token or "" when absent, and copies only a non-empty value into the pki
     * field; callers test presence by comparing the result with "".
     */
    protected String get_pki(){
        String mPki = sharedPref.getString(getString(R.string.credential_pki_token),"");
        if (mPki != null && !mPki.equals("")) {
            pki = mPki;
        } else {
            mPki = "";
        }
        return mPki;
    }

    /**
     * Same pattern as get_pki for the UPN; getAppList relies on this call to fill the upn field
     * before its request reads it.
     */
    protected String get_upn(){
        String mUpn = sharedPref.getString(getString(R.string.credential_upn),"");
        if (mUpn != null && !mUpn.equals("")) {
            upn = mUpn;
        } else {
            mUpn = "";
        }
        return mUpn;
    }

    /**
     * Same pattern for the PIN; the "" result is what set_unset_pin, getAppList and checkCerts
     * treat as "no PIN".
     */
    protected String get_pin(){
        String mPIN = sharedPref.getString(getString(R.string.credential_pin),"");
        if (mPIN != null && !mPIN.equals("")) {
            pin = mPIN;
        } else {
            mPIN = "";
        }
        return mPIN;
    }

    /**
     * Asks for a password and switches between PROD and STG. The button handlers given to the
     * builder are empty because real handlers are attached after show().
     */
    protected void switch_server(final MenuItem menuItem){

        LayoutInflater inflater = getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.fragment_enter_password, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final SharedPreferences.Editor editor = sharedPref.edit();

        builder.setTitle("Admin Password");
        builder.setMessage("Enter admin password...");
        builder.setView(dialoglayout);
        builder.setPositiveButton("PROD", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // do nothing here
            }
        });

        builder.setNegativeButton("STG", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // do nothing here
            }
        });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // getButton returns the buttons only after show(), and replacing their click listeners
        // stops the automatic dismiss, so a wrong password leaves the dialog open.
        final AlertDialog dialog = builder.create();
        // Opens the keyboard with the dialog, and the next line keeps an outside tap from closing
        // it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Button posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText passwordEdit = dialog.findViewById(R.id.dialog_enter_password);
                String password = passwordEdit.getText().toString();

                // A match with the string resource sets use_prod to true, calls
                // NukeSSLCerts.restore() and unchecks the item, matching the checked-means-staging
                // rule of onCreateOptionsMenu.
                if(password.equals(getString(R.string.url_switch_admin_password))){
                    editor.putBoolean(getString(R.string.url_base_use_prod), true);
                    editor.commit();
                    NukeSSLCerts.restore();
                    menuItem.setChecked(false);
                    dialog.dismiss();
                    makeToast("Switched to using PROD");
                } else {
                    makeToast("Password incorrect, servers not switched.");
                }
            }
        });

        //Override negative Button
        Button negButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText passwordEdit = dialog.findViewById(R.id.dialog_enter_password);
                String password = passwordEdit.getText().toString();

                // STG writes use_prod false and checks the item; NukeSSLCerts.nuke() is not called
                // here but before each later request while the flag stays false.
                if(password.equals(getString(R.string.url_switch_admin_password))){
                    editor.putBoolean(getString(R.string.url_base_use_prod), false);
                    editor.commit();
                    menuItem.setChecked(true);
                    dialog.dismiss();
                    makeToast("Switched to using STG");
                } else {
                    makeToast("Password incorrect, servers not switched.");
                }
            }
        });
    }

    /**
     * Defaults to false; getAppList sends the result's toString ("true" or "false") as
     * enableGetAccessCode.
     */
    protected Boolean get_server_access_code(){
        return sharedPref.getBoolean(getString(R.string.credential_enable_sac), false);
    }

    /**
     * Removes every credential key, the PIN and its expiry, the FCM token entries and the
     * access-code flag in one commit, which writes synchronously before returning.
     */
    private void clearPki(){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(getString(R.string.credential_pki_token));
        editor.remove(getString(R.string.credential_pki_token_pass));
        editor.remove(getString(R.string.credential_pki_username));
        editor.remove(getString(R.string.credential_pin_expiration));
        editor.remove(getString(R.string.FCMToken));
        editor.remove(getString(R.string.FCMUpdated));
        editor.remove(getString(R.string.credential_pki_username_djid));
        editor.remove(getString(R.string.credential_upn));
        editor.remove(getString(R.string.credential_pki_token_chain));
        editor.remove(getString(R.string.credential_pin));
        editor.remove(getString(R.string.credential_enable_sac));
        editor.commit();
    }

    /**
     * Works as a toggle: with no token it starts the install activity, whose result arrives in
     * onActivityResult; with a token it wipes the stored credentials and the cached upn and pki
     * fields and resets the menu title through mMenu.
     */
    public void install_uninstall_pki() {
        if(get_pki().equals("")) {
            Intent intent = new Intent(this, SSOInstallPKITokenActivity.class);
            startActivityForResult(intent, PKI_INSTALL_ID);
        } else {
            upn = "";
            pki = "";
            clearPki();
            MenuItem item = mMenu.findItem(R.id.action_install_uninstall_token);
            item.setTitle(getString(R.string.pki_required));
            makeToast("Credentials cleared...");
        }
    }

    /**
     * Prompts for a PIN and registers it with the server through pinset.jsp; the PIN is stored
     * locally only when the server approves it.
     */
    public void set_pin() {
        LayoutInflater inflater = getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.fragment_enter_pin, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("PIN");
        builder.setMessage("You must enter your PIN.");
        builder.setView(dialoglayout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // do nothing here
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Rebinding the OK button after show() keeps the dialog open until a server response or
        // error closes it.
        Button posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText pinEdit = dialog.findViewById(R.id.dialog_enter_pin);
                final String pin = pinEdit.getText().toString();

                // Requires at least four characters: "123" gets the toast below and "1234" goes to
                // the server.
                if (pin != null && pin.length() > 3) {

                    final ProgressDialog pDialog = new ProgressDialog(MainActivityNoNotifications.this);
                    pDialog.setCancelable(false);
                    pDialog.setIndeterminate(true);
                    pDialog.setTitle("Setting PIN...");
                    pDialog.setMessage("Please wait.");

                    // When the stored flag says staging, NukeSSLCerts.nuke() runs before the
                    // request, as it does in getAppList and checkCerts.
                    if (!sharedPref.getBoolean(getString(R.string.url_base_use_prod), true)) {
                        NukeSSLCerts.nuke();
                    }

                    String url = GlobalUtilsAndHelpers.get_post_base(getApplicationContext()) +
                            "pinset.jsp";
                    // A new Volley queue is created for each call rather than shared across
                    // requests.
                    RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());

                    StringRequest stringRequest = new StringRequest(Request.Method.POST,
                            url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The entry dialog closes on any parsed or unparsed response,
                                    // while the approval check below decides whether anything is
                                    // saved.
                                    dialog.dismiss();
                                    Log.d(TAG, response);
                                    try {

                                        JSONObject jsonResponse = new JSONObject(response);
                                        String appPrompt = jsonResponse.getString("PromptText");

                                        // Only approval 1 stores the PIN together with PinExpire,
                                        // a millisecond timestamp that isPINExpired compares with
                                        // the current time; then getAppList runs again, now past
                                        // its PIN check.
                                        if (jsonResponse.getInt("approval") == 1) {

                                            long pinExpire = jsonResponse.getLong("PinExpire");
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            editor.putString(getString(R.string.credential_pin), pin);
                                            editor.putLong(getString(R.string.credential_pin_expiration),
                                                    pinExpire);
                                            editor.commit();
                                            dialog.dismiss();
                                            // The menu title is changed through runOnUiThread and
                                            // needs mMenu to have been set by onCreateOptionsMenu.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    MenuItem item = mMenu.findItem(R.id.action_set_pin);
                                                    item.setTitle(getString(R.string.pin_not_required));
                                                }
                                            });
                                            makeToast(appPrompt);
                                            getAppList();
                                        } else {
                                            makeToast(appPrompt);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog.dismiss();
                            Log.e(TAG, "Exception: " + error.getMessage());
                            makeToast("Error: couldn't receive response from server; please check your internet connectivity. \r\n"
                                    + error.getMessage());
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params;
                            try {
                                params = new HashMap<>();
                                params.put("username", get_upn());
                                params.put("appver", APP_VERSION);
                                params.put("currtime", String.valueOf(Calendar.getInstance().getTimeInMillis()));
                                params.put("pin", pin);
                            } catch (Exception e) {
                                e.printStackTrace();
                                makeToast("Error: " + e.getMessage());
                                params = new HashMap<>();
                            }
                            return params;
                        }
                    };

                    // Adding request to request queue
                    requestQueue.add(stringRequest);
                } else {
                    makeToast("You cannot leave your 4 character PIN blank.");
                }
            }
        });


    }

    /**
     * A missing expiry defaults to 0 and so always counts as expired. With pinExpire 5000 ms after
     * now the difference is 5000 and the PIN is valid; at or past pinExpire the difference is 0 or
     * less and it is expired.
     */
    public boolean isPINExpired(){
        long pinExpire = sharedPref.getLong(getString(R.string.credential_pin_expiration),0);
        long expiration = pinExpire - Calendar.getInstance().getTimeInMillis();
        return expiration <= 0;
    }

    /**
     * Removes the PIN and its expiry together so isPINExpired falls back to 0, clears the cached
     * field and resets the menu title; mMenu must already be set.
     */
    public void clear_pin() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(getString(R.string.credential_pin));
        editor.remove(getString(R.string.credential_pin_expiration));
        editor.commit();
        pin = "";
        MenuItem item = mMenu.findItem(R.id.action_set_pin);
        item.setTitle(getString(R.string.pin_required));
    }

    /**
     * An absent or expired PIN leads to the entry dialog, so an expired PIN is replaced rather
     * than cleared; only a valid PIN is cleared.
     */
    public void set_unset_pin() {
        if(get_pin().equals("") || isPINExpired()) {
            set_pin();
        } else {
            clear_pin();
            makeToast("PIN cleared...");
        }
    }

    /**
     * Lets the user choose how many seconds the server should wait; the value is stored as a
     * string, defaults to "5", and getAppList sends it as serverWaitSec.
     */
    public void setServerWaitSec(){
        LayoutInflater inflater = getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.fragment_slider_select, null);
        final SeekBar seekBar = dialoglayout.findViewById(R.id.serverWaitSecSeekBar);
        String serverWaitSec = sharedPref.getString(getString(R.string.server_wait_sec),"5");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Server Wait Time");
        builder.setMessage("Select time to wait for in seconds:");
        builder.setView(dialoglayout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences.Editor editor = sharedPref.edit();
                // A progress of 0 is saved as "1", so stored values range from 1 to 10.
                String currProg = String.valueOf(seekBar.getProgress() >= 1 ? seekBar.getProgress() : 1);
                editor.putString(getString(R.string.server_wait_sec), currProg);
                editor.commit();
                makeToast("Server Wait Time set to " + currProg + " seconds");
                dialog.dismiss();
            }
        });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setCanceledOnTouchOutside(false);

        /* seek bar goes from 0 to max; a 0 value is shown and saved as 1 */
        int max = 10;
        // The stored string is parsed as an int; values written by this dialog are 1 to 10, and
        // the default is 5.
        int pos = Integer.parseInt(serverWaitSec);
        seekBar.setProgress(pos);
        seekBar.setMax(max);
        final TextView seekBarValue = dialoglayout.findViewById(R.id.serverWaitSecValue);
        seekBarValue.setText(serverWaitSec);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Applies the same 0-to-1 clamp as the OK handler so the label always shows the
                // value that would be saved.
                progress = progress >= 1 ? progress : 1;
                seekBarValue.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        dialog.show();
    }

    /**
     * Fetches the pending app request in three stages. A missing UPN or token starts the install
     * flow, a missing or expired PIN is cleared and requested again, and otherwise getapp.jsp is
     * posted and its reply becomes a card.
     */
    public void getAppList() {

        Log.d(TAG, "getAppList ...");
        if(get_upn().equals("")|| get_pki().equals("") ){
            install_uninstall_pki();
            makeToast(getString(R.string.error_credentials_not_set));
        } else {
            if(get_pin().equals("") || isPINExpired()){
                clear_pin();
                set_pin();
                makeToast(getString(R.string.error_pin_not_set_or_expired));
            } else {
                try {

                    final ProgressDialog dialog = new ProgressDialog(this);
                    // Showing progress dialog before making http request
                    dialog.setCancelable(false);
                    dialog.setIndeterminate(true);
                    dialog.setTitle("Fetching Apps...");
                    dialog.setMessage("Please wait.");
                    dialog.show();

                    if (!sharedPref.getBoolean(getString(R.string.url_base_use_prod), true)) {
                        NukeSSLCerts.nuke();
                    }
                    String url = GlobalUtilsAndHelpers.get_post_base(getApplicationContext()) +
                            "getapp.jsp";

                    // Uses a new queue per call, like set_pin and checkCerts.
                    RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
                    StringRequest stringRequest = new StringRequest(Request.Method.POST,
                            url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            dialog.dismiss();
                            Log.d(TAG, response);
                            try {


                                JSONObject jsonResponse = new JSONObject(response);
                                Log.d(TAG, "Response: " + jsonResponse.toString());
                                // AppName, PromptText, YesText, NoText and AppExpire are all
                                // required; a missing key throws JSONException, so no card is
                                // built and the list keeps its old adapter.
                                String appName = jsonResponse.getString("AppName");
                                String appPrompt = jsonResponse.getString("PromptText");
                                String yesBtnText = jsonResponse.getString("YesText");
                                String noBtnText = jsonResponse.getString("NoText");
                                long appExpire = jsonResponse.getLong("AppExpire");

                                // Each reply gets a new adapter over a fresh list, so setting it
                                // on the list view drops any earlier card.
                                ArrayList<Card> cards = new ArrayList<Card>();
                                mCardArrayAdapter = new AppAuthArrayAdapter(getBaseContext(), cards);

                                // An empty AppName means nothing is pending; only the prompt is
                                // shown, and the empty adapter below clears the list.
                                if (appName.equals("")) {
                                    makeToast(appPrompt);
                                } else {

                                    // The card is also stored in the card field because checkCerts
                                    // later reads its title and removes it.
                                    card = new AppAuthCard(
                                            getApplicationContext(), mCardArrayAdapter,
                                            appPrompt, appExpire, yesBtnText, noBtnText);

                                    // Create a CardHeader
                                    header = new CardHeader(getApplicationContext());
                                    // Set the header title
                                    header.setTitle(appName);
                                    // Add Header to card
                                    card.addCardHeader(header);
                                    card.setSwipeable(true);
                                    // A swipe sends a deny with an empty string as the pin
                                    // argument, so that request posts an empty "password". It then
                                    // removes the card and fetches again at once.
                                    card.setOnSwipeListener(new Card.OnSwipeListener() {
                                        @Override
                                        public void onSwipe(Card card) {
                                            checkCerts(
                                                    "", Login.DENIED.getValue());
                                            mCardArrayAdapter.remove(card);
                                            mCardArrayAdapter.notifyDataSetChanged();
                                            getAppList();
                                        }
                                    });
                                    Log.d(TAG, "Adding Card ....");
                                    cards.add(card);
                                }

                                if (listView != null) {

                                    // Setting the adapter starts the card's view setup, which is
                                    // where AppAuthCard starts its countdown.
                                    listView.setAdapter(mCardArrayAdapter);
                                    mCardArrayAdapter.notifyDataSetChanged();
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog.dismiss();
                            Log.e(TAG, "Exception: " + error.getMessage());
                            makeToast("Error: couldn't receive response from server; please check your internet connectivity. \r\n"
                                    + error.getMessage());
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params;
                            try {
                                params = new HashMap<>();
                                // Uses the upn field, which the get_upn call in this method's
                                // guard filled just before.
                                params.put("username", upn);

                                params.put("serverWaitSec", sharedPref.getString(
                                        getString(R.string.server_wait_sec),"5"));
                                params.put("appver", APP_VERSION);
                                // Boolean.toString gives "true" or "false", taken from the stored
                                // flag with default false.
                                params.put("enableGetAccessCode", get_server_access_code().toString());
                                params.put("currtime", String.valueOf(Calendar.getInstance().getTimeInMillis()));


                            } catch (Exception e) {
                                e.printStackTrace();
                                makeToast("Error: " + e.getMessage());
                                params = new HashMap<>();
                            }
                            return params;

                        }
                    };

                    // timeout in milliseconds
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // Only this request gets the 30-second timeout set above; the pinset and
                    // postotp requests keep Volley's default retry policy.
                    requestQueue.add(stringRequest);
                } catch (Exception ex) {
                    makeToast("ex: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * The view argument is ignored, so the menu code can pass menuItem.getActionView() even when
     * it is null.
     */
    public void doRefresh(View v) {
        getAppList();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After a successful install, the token item is retitled and the upn field is reloaded
        // from preferences; a cancelled install changes nothing.
        if (requestCode == PKI_INSTALL_ID) {
            if (resultCode == RESULT_OK) {
                MenuItem item = mMenu.findItem(R.id.action_install_uninstall_token);
                item.setTitle(getString(R.string.pki_not_required));
                upn = sharedPref.getString(getString(R.string.credential_upn),"");
                makeToast("PKI Token set successfully!");
            }
        }
    }


    /**
     * For the access-code item this only flips the check mark; the stored flag is written by the
     * toolbar listener in onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle action bar item clicks here.

        int id = menuItem.getItemId();
        Log.d(TAG,"lol onoptionsselected");

        //noinspection SimplifiableIfStatement
        if (id ==  R.id.enable_get_server_access_code) {
            if(menuItem.isChecked()) {
                menuItem.setChecked(false);
            } else {
                menuItem.setChecked(true);
            }
            return true;
        }

        if (id == R.id.action_settings) {
            return true;
        }

        if(id == R.id.action_refresh){
            doRefresh(menuItem.getActionView());
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Initializes Firebase on every start and hands the current token to
        // GlobalUtilsAndHelpers.storeFCMKey.
        FirebaseApp.initializeApp(this);
        GlobalUtilsAndHelpers.storeFCMKey(FirebaseInstanceId.getInstance().getToken(), this);
    }


    /**
     * Sends an approve or deny for the current card. It uses the same credential and PIN guards as
     * getAppList, then builds a signed POST to postotp.jsp.
     */
    public void checkCerts(final String pin, final String approve ) {
        if(get_upn().equals("") || get_pki().equals("")){
            install_uninstall_pki();
            makeToast(getString(R.string.error_credentials_not_set));
        } else if(get_pin().equals("") || isPINExpired()){
            clear_pin();
            set_pin();
            makeToast(getString(R.string.error_pin_not_set_or_expired));
        } else {
            try {
                final ProgressDialog dialog = new ProgressDialog(this);
                // Showing progress dialog before making http request
                dialog.setCancelable(false);
                dialog.setIndeterminate(true);
                dialog.setTitle("Sending response...");
                dialog.setMessage("Please wait.");
                dialog.show();

                if (!sharedPref.getBoolean(getString(R.string.url_base_use_prod), true)) {
                    NukeSSLCerts.nuke();
                }

                String url = GlobalUtilsAndHelpers.get_post_base(getApplicationContext()) +
                        "postotp.jsp";
                RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());

                StringRequest stringRequest = new StringRequest(
                        Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dialog.dismiss();
                        Log.d(TAG, response);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // Only checks that "approval" exists; if it is missing, the
                            // JSONException skips the timer cancel, the toast and the card
                            // removal.
                            jsonResponse.getString("approval");
                            if (timer != null) {
                                timer.cancel();
                            }
                            makeToast(jsonResponse.getString("PromptText"));
                            // Removes whatever the card field holds when the reply arrives, which
                            // is the card from the latest getAppList.
                            mCardArrayAdapter.remove(card);
                            mCardArrayAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dialog.dismiss();
                                Log.e(TAG, "Exception: " + error.getMessage());
                                makeToast("Error: " + error.getMessage());
                            }
                }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params;
                        try {
                            String userCertPassword = sharedPref.getString(
                                    getString(R.string.credential_pki_token_pass),"");
                            String upn = sharedPref.getString(
                                    getString(R.string.credential_upn),"");
                            String userCertBase64 = sharedPref.getString(
                                    getString(R.string.credential_pki_token),"");
                            // The stored token is a Base64 PKCS#12 file, opened with the stored
                            // token password.
                            byte[] userCert = Base64.decode(userCertBase64, Base64.DEFAULT);

                            KeyStore pkcs12ks = KeyStore.getInstance("pkcs12");
                            InputStream input = new ByteArrayInputStream(userCert);
                            pkcs12ks.load(input, userCertPassword.toCharArray());
                            Enumeration<String> aliases = pkcs12ks.aliases();
                            List<String> aliasesList = Collections.list(aliases);
                            // Picks the key alias: with two or more aliases where the second is a
                            // key entry, the second is used; otherwise the first. For aliases
                            // [caCert, userKey] with userKey a key entry, userKey is chosen.
                            PrivateKey pk = (PrivateKey) pkcs12ks.getKey(aliasesList.size() > 1 && pkcs12ks.isKeyEntry(aliasesList.get(1))
                                    ? aliasesList.get(1) : aliasesList.get(0), userCertPassword.toCharArray());

                            // Only these seven fields are signed; "datetime" is whole seconds, so
                            // 1234567 ms becomes "1234".
                            params = new HashMap<>();

                            params.put("username", upn);
                            params.put("password", pin);
                            params.put("keyid", KEY_ID);
                            params.put("appver", APP_VERSION);
                            params.put("appname", card.getCardHeader().getTitle());
                            params.put("approval", approve);
                            params.put("datetime", String.valueOf(System.currentTimeMillis()/1000));

                            // GlobalUtilsAndHelpers.getParamString turns the map into the text
                            // that is signed as UTF-8 bytes with SHA1withRSA.
                            String forSign = GlobalUtilsAndHelpers.getParamString(params);
                            Signature sig = Signature.getInstance("SHA1withRSA");
                            sig.initSign(pk);
                            sig.update(forSign.getBytes("UTF-8"));
                            byte[] signed = sig.sign();

                            // currtime and signature are added after signing, so they are not part
                            // of the signed text.
                            params.put("currtime", String.valueOf(Calendar.getInstance().getTimeInMillis()));
                            params.put("signature", Base64.encodeToString(signed, Base64.URL_SAFE));


                        } catch (Exception e) {
                            e.printStackTrace();
                            makeToast("Error: " + e.getMessage());
                            params = new HashMap<>();
                        }
                        return params;
                    }
                };
                requestQueue.add(stringRequest);
            } catch(Exception ex){
                makeToast("Error: " + ex.getMessage());
            }
        }
    }

    /**
     * Inner, non-static card so it can use the activity's timer, mCardArrayAdapter, pin and
     * checkCerts directly.
     */
    public class AppAuthCard extends Card {

        protected TextView mRequestTimeoutView;
        protected TextView mainTextView;
        protected long startTime = 50000;
        /**
         * Tick period in milliseconds, so the countdown label changes about once a second.
         */
        protected long interval = 1000;
        protected String mMainText;
        /**
         * Absolute expiry in epoch milliseconds taken from the server's AppExpire, not a duration.
         */
        protected long mRequestTimeout;
        protected String mYesBtnText;
        protected String mNoBtnText;
        protected AppAuthArrayAdapter mAdapter;

        public AppAuthCard(Context context, AppAuthArrayAdapter adapter,
                           int innerLayout, String mainText, long requestTimeout, String yesBtnText, String noBtnText) {
            super(context, innerLayout);
            mContext = context;
            mMainText = mainText;
            mRequestTimeout = requestTimeout;
            mYesBtnText = yesBtnText;
            mNoBtnText = noBtnText;
            mAdapter = adapter;
            init();
        }

        public AppAuthCard(Context context, AppAuthArrayAdapter adapter,
                           String mainText, long requestTimeout, String yesBtnText, String noBtnText) {
            // Uses app_auth_row_card as the inner layout whose views setupInnerViewElements fills
            // in.
            this(context, adapter, R.layout.app_auth_row_card, mainText, requestTimeout, yesBtnText, noBtnText);
        }

        private void init() {
            Log.d(TAG, "init()");
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {

            // Turns the absolute expiry into time left. An expiry 10,000 ms away gives a 10,000 ms
            // countdown, while one already past becomes 1 ms, so onFinish removes the card almost
            // at once.
            this.mRequestTimeoutView = parent.findViewById(R.id.request_timeout);
            long requestTimeoutDuration = mRequestTimeout - Calendar.getInstance().getTimeInMillis();
            Log.d(TAG, "requestTimeoutDuration :" + requestTimeoutDuration);
            if(requestTimeoutDuration < 0){
                requestTimeoutDuration = 1;
            }
            // Each call starts a new timer and overwrites the shared timer field, so only the
            // latest timer can be cancelled through it; removal goes through the activity-wide
            // mCardArrayAdapter.
            timer = new AuthCountDownTimer(
                    requestTimeoutDuration, interval, mRequestTimeoutView, this, mCardArrayAdapter);
            timer.start();

            TextView authBody = view.findViewById(R.id.auth_body_display);
            authBody.setText(mMainText);

            /* Deny */
            Button denyButton = view.findViewById(R.id.deny_btn);
            denyButton.setText(mNoBtnText);
            if (denyButton != null) {
                denyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deny and approve pass the activity's pin field, which get_pin filled
                        // during the guard checks, and then cancel the countdown.
                        checkCerts(
                                pin, Login.DENIED.getValue());
                        Log.d(TAG, "Timer canceled");
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                });
            }

            /* Approve */
            Button approveButton = view.findViewById(R.id.approve_btn);
            approveButton.setText(mYesBtnText);
            if (approveButton != null) {
                approveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkCerts(
                                pin, Login.APPROVED.getValue());
                        Log.d(TAG, "Timer canceled");
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                });
            }
        }

        /**
         * Counts down the card's remaining time; onTick updates the label and onFinish removes the
         * card from the list.
         */
        public class AuthCountDownTimer extends CountDownTimer {
            TextView mText;
            AppAuthCard mCard;
            AppAuthArrayAdapter mArrayAdapter;

            public AuthCountDownTimer(long startTime, long interval, TextView text, AppAuthCard card, AppAuthArrayAdapter arrayAdapter) {
                super(startTime, interval);
                this.mText = text;
                this.mCard = card;
                this.mArrayAdapter = arrayAdapter;
            }

            @Override
            public void onFinish() {
                Log.v(TAG, "AuthCountDownTimer onFinish called");
                // On expiry the card is dropped from the adapter and the list refreshes; setting
                // timer to null makes later cancel checks skip it.
                mArrayAdapter.remove(mCard);
                mArrayAdapter.notifyDataSetChanged();
                Log.d(TAG, "Timer canceled");
                if (timer != null) {
                    timer.cancel();
                }
                timer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(TAG, "onTick ...");
                // Shows whole seconds left by integer division, so 9,500 ms displays "9".
                mText.setText(String.valueOf(millisUntilFinished / 1000));
            }
        }
    }
}
