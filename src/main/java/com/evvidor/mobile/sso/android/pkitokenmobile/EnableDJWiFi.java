package com.evvidor.mobile.sso.android.pkitokenmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/* Sets up the corporate Wi-Fi (EAP-TLS) with the installed PKI token. */
public class EnableDJWiFi extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        try {
            String password = sharedPref.getString(getString(R.string.credential_pki_token_pass), "");
            KeyStore token = load(sharedPref.getString(getString(R.string.credential_pki_token), ""), password);
            KeyStore chain = load(sharedPref.getString(getString(R.string.credential_pki_token_chain), ""), password);
            List<String> aliases = Collections.list(token.aliases());
            String keyAlias = aliases.size() > 1 && token.isKeyEntry(aliases.get(1)) ? aliases.get(1) : aliases.get(0);

            WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
            enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
            enterpriseConfig.setIdentity(sharedPref.getString(getString(R.string.credential_pki_username_djid), ""));
            enterpriseConfig.setClientKeyEntry((PrivateKey) token.getKey(keyAlias, password.toCharArray()),
                    (X509Certificate) token.getCertificate(keyAlias));
            enterpriseConfig.setCaCertificate((X509Certificate) chain.getCertificate(chain.aliases().nextElement()));

            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + getString(R.string.djwifi_ssid) + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            config.enterpriseConfig = enterpriseConfig;
            showStep("Token loaded. Adding network " + config.SSID + "...");

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int networkId = wifiManager.addNetwork(config);
            if (networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
                showStep("Wi-Fi network could not be added.");
                return;
            }
            showStep("Wi-Fi network added. Returning to main screen...");
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            showStep("Error: " + e.getMessage());
        }
    }

    private static KeyStore load(String base64, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("pkcs12");
        keyStore.load(new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)), password.toCharArray());
        return keyStore;
    }

    private void showStep(String text) {
        TextView display = findViewById(R.id.error_tv);
        display.append(SSOInstallPKITokenActivity.counter.getAndIncrement() + ". " + text + "\r\n");
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_enable_djwifi;
    }
}
