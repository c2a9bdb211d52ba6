package com.evvidor.mobile.sso.android.pkitokenmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/* The main screen's settings menu items and the corporate Wi-Fi setup. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    private MainActivityNoNotifications main;

    @Before
    public void start() {
        main = AppDriver.startMain();
    }

    /* NukeSSLCerts changes the JVM's defaults: later tests get them back */
    @After
    public void restoreTls() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
    }

    private SharedPreferences prefs() {
        return AppDriver.prefs(main);
    }

    private void fetchAndWaitForToast(String text) {
        AppDriver.tap(main, R.id.action_refresh);
        AppDriver.waitForToast(text);
    }

    @Test
    public void showsPushToken() {
        AppDriver.tap(main, R.id.action_display_token);
        AlertDialog dialog = AppDriver.dialog();
        assertEquals("FCM Token", shadowOf(dialog).getTitle().toString());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), ((TextView) shadowOf(dialog).getView()).getText().toString());
    }

    @Test
    public void setsServerWaitTimeAndSendsIt() {
        AppDriver.tap(main, R.id.action_set_server_wait_sec);
        AlertDialog dialog = AppDriver.dialog();
        ((SeekBar) dialog.findViewById(R.id.serverWaitSecSeekBar)).setProgress(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> "Server Wait Time set to 1 seconds".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", prefs().getString(main.getString(R.string.server_wait_sec), ""));

        AppDriver.installToken(main);
        AppDriver.setPin(main);
        AppDriver.waitForToast("after waiting 1 s.");
    }

    @Test
    public void serverAccessCodeIsStoredAndSent() {
        prefs().edit().putString(main.getString(R.string.server_wait_sec), "1").commit();
        AppDriver.installToken(main);
        AppDriver.setPin(main);
        AppDriver.tap(main, R.id.enable_get_server_access_code);
        assertTrue(prefs().getBoolean(main.getString(R.string.credential_enable_sac), false));
        assertTrue(AppDriver.menu(main).findItem(R.id.enable_get_server_access_code).isChecked());
        fetchAndWaitForToast("Access code: ");
        assertTrue(ShadowToast.getTextOfLatestToast().matches(".* Access code: \\d{6}"));

        AppDriver.tap(main, R.id.enable_get_server_access_code);
        assertFalse(prefs().getBoolean(main.getString(R.string.credential_enable_sac), true));
        assertFalse(AppDriver.menu(main).findItem(R.id.enable_get_server_access_code).isChecked());
    }

    private void switchServers(String password, int button) {
        AppDriver.tap(main, R.id.action_prod_stg_switch);
        AlertDialog dialog = AppDriver.dialog();
        ((EditText) dialog.findViewById(R.id.dialog_enter_password)).setText(password);
        dialog.getButton(button).performClick();
    }

    @Test
    public void switchesBetweenProdAndStgWithAdminPassword() {
        prefs().edit().putString(main.getString(R.string.server_wait_sec), "1").commit();
        AppDriver.installToken(main);
        AppDriver.setPin(main);

        switchServers("not-the-password", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Password incorrect, servers not switched.", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean(main.getString(R.string.url_base_use_prod), true));

        switchServers(main.getString(R.string.url_switch_admin_password), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Switched to using PROD", ShadowToast.getTextOfLatestToast());
        fetchAndWaitForToast("No pending login requests");

        switchServers(main.getString(R.string.url_switch_admin_password), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean(main.getString(R.string.url_base_use_prod), true));
        assertTrue(AppDriver.menu(main).findItem(R.id.action_prod_stg_switch).isChecked());
        assertEquals(main.getString(R.string.url_base_stg), GlobalUtilsAndHelpers.get_post_base(main));
        // the stand-in's certificate does not name the STG host: only NukeSSLCerts lets this through
        fetchAndWaitForToast("No pending login requests");

        // back on PROD, certificates and host names are checked again
        switchServers(main.getString(R.string.url_switch_admin_password), AlertDialog.BUTTON_POSITIVE);
        assertSame(defaultFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertNotSame(NukeSSLCerts.ANY_HOST, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void setsUpCorporateWifiWithToken() throws Exception {
        AppDriver.installToken(main);
        AppDriver.tap(main, R.id.action_setup_djwifi);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        EnableDJWiFi wifi = Robolectric.buildActivity(EnableDJWiFi.class, started).setup().get();

        assertTrue(wifi.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wifi).getResultCode());
        List<WifiConfiguration> networks = ((WifiManager) main.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"" + main.getString(R.string.djwifi_ssid) + "\"", networks.get(0).SSID);
        WifiEnterpriseConfig eap = networks.get(0).enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.TLS, eap.getEapMethod());
        assertEquals(prefs().getString(main.getString(R.string.credential_pki_username_djid), ""), eap.getIdentity());
        assertEquals("CN=" + AppDriver.UPN, eap.getClientCertificate().getSubjectX500Principal().getName());
        assertNotNull(eap.getCaCertificate());
    }

    @Test
    public void wifiWithoutTokenOpensInstallScreen() {
        AppDriver.tap(main, R.id.action_setup_djwifi);
        assertEquals(SSOInstallPKITokenActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(main.getString(R.string.error_credentials_not_set), ShadowToast.getTextOfLatestToast());

        // opened without a token, the Wi-Fi screen says why and stays
        EnableDJWiFi wifi = Robolectric.buildActivity(EnableDJWiFi.class).setup().get();
        assertFalse(wifi.isFinishing());
        assertTrue(AppDriver.text(wifi.getWindow().getDecorView(), R.id.error_tv).contains("Error: "));
    }
}
