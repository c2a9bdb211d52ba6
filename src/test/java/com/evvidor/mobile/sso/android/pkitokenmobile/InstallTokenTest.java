package com.evvidor.mobile.sso.android.pkitokenmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/* Installing and uninstalling the PKI token against the PKI server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallTokenTest {

    @Test
    public void installsTokenThroughMenuAndInstallScreen() {
        MainActivityNoNotifications main = AppDriver.startMain();
        AppDriver.installToken(main);

        // the primary PKI server does not resolve here (stubs/hosts): the secondary one answered
        SharedPreferences prefs = AppDriver.prefs(main);
        assertEquals(AppDriver.UPN, prefs.getString(main.getString(R.string.credential_upn), ""));
        assertFalse(prefs.getString(main.getString(R.string.credential_pki_token), "").isEmpty());
        assertFalse(prefs.getString(main.getString(R.string.credential_pki_token_chain), "").isEmpty());
        assertTrue(prefs.getString(main.getString(R.string.credential_pki_username_djid), "").matches("E\\d{6}"));
        // the token's own password, not the account's
        assertNotEquals(AppDriver.PASSWORD, prefs.getString(main.getString(R.string.credential_pki_token_pass), AppDriver.PASSWORD));
        assertEquals(main.getString(R.string.pki_not_required), AppDriver.title(main, R.id.action_install_uninstall_token));
        assertEquals("PKI Token set successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordSavesNothingAndShowsServersReason() {
        MainActivityNoNotifications main = AppDriver.startMain();
        AppDriver.tap(main, R.id.action_install_uninstall_token);
        SSOInstallPKITokenActivity screen = AppDriver.install(main, "wrong-password");
        AppDriver.waitFor(() -> AppDriver.text(screen.getWindow().getDecorView(), R.id.error_tv).contains("Error 0x"));

        assertTrue(AppDriver.text(screen.getWindow().getDecorView(), R.id.error_tv)
                .contains("Error 0x04 returned: Invalid username or password"));
        assertFalse(screen.isFinishing());
        assertEquals("", AppDriver.prefs(main).getString(main.getString(R.string.credential_pki_token), ""));
    }

    private static int[] reachability(SSOInstallPKITokenActivity screen, String... hosts) throws Exception {
        ArrayList<URL> urls = new ArrayList<>();
        for (String host : hosts) {
            urls.add(new URL("https://" + host + "/api/pkitoken.aspx"));
        }
        AtomicInteger passed = new AtomicInteger(-1);
        AtomicInteger failed = new AtomicInteger(-1);
        new ReachabilityTest(screen, screen, urls, new ReachabilityTest.Callback() {
            public void onReachabilityTestPassed(int index) { passed.set(index); }
            public void onReachabilityTestFailed(int index) { failed.set(index); }
        }).execute();
        AppDriver.waitFor(() -> passed.get() >= 0 || failed.get() >= 0);
        return new int[] { passed.get(), failed.get() };
    }

    @Test
    public void reachabilityTakesPrimaryAndFailsWhenNeitherResolves() throws Exception {
        AppDriver.waitForServer();
        SSOInstallPKITokenActivity screen = Robolectric.buildActivity(SSOInstallPKITokenActivity.class).setup().get();

        assertEquals(0, reachability(screen, "pki2.token-host.example", "pki0.token-host.example")[0]);
        assertTrue(AppDriver.text(screen.getWindow().getDecorView(), R.id.error_tv)
                .contains("Primary hostname resolved; connection successful."));

        assertTrue(Arrays.equals(new int[] { -1, 0 }, reachability(screen, "pki0.token-host.example", "pki9.token-host.example")));
        assertTrue(AppDriver.text(screen.getWindow().getDecorView(), R.id.error_tv)
                .contains("Secondary server hostname unresolvable. Exiting."));
    }

    @Test
    public void uninstallClearsCredentials() {
        MainActivityNoNotifications main = AppDriver.startMain();
        AppDriver.installToken(main);
        AppDriver.tap(main, R.id.action_install_uninstall_token);

        assertTrue(AppDriver.prefs(main).getAll().isEmpty());
        assertEquals(main.getString(R.string.pki_required), AppDriver.title(main, R.id.action_install_uninstall_token));
        assertEquals("Credentials cleared...", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(main).getNextStartedActivityForResult() == null);
    }
}
