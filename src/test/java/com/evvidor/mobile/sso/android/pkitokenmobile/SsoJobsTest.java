package com.evvidor.mobile.sso.android.pkitokenmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/* PIN, pending logins, approve / deny and push-token registration against the SSO stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SsoJobsTest {
    private MainActivityNoNotifications main;

    private SharedPreferences prefs() {
        return AppDriver.prefs(main);
    }

    @Before
    public void installTokenWithShortServerWait() {
        main = AppDriver.startMain();
        prefs().edit().putString(main.getString(R.string.server_wait_sec), "1").commit();
        AppDriver.installToken(main);
    }

    private ListView list(MainActivityNoNotifications activity) {
        return activity.findViewById(R.id.appAuthList);
    }

    /* waits for the one card on the main screen and returns its row */
    private ViewGroup card(MainActivityNoNotifications activity, String appName) {
        AppDriver.waitFor(() -> list(activity).getChildCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup row = (ViewGroup) list(activity).getChildAt(0);
        assertEquals(appName, ((TextView) row.getChildAt(0)).getText().toString());
        return row;
    }

    @Test
    public void registersPushTokenOnStartWithToken() {
        AppDriver.startMain();
        AppDriver.waitFor(() -> ShadowLog.getLogsForTag("GlobalUtilsAndHelpers").stream()
                .anyMatch(log -> log.msg.equals("0")));
    }

    @Test
    public void setsPinThenFetchesAppsAndClearsPin() {
        AppDriver.setPin(main);
        assertEquals("4321", prefs().getString(main.getString(R.string.credential_pin), ""));
        assertTrue(prefs().getLong(main.getString(R.string.credential_pin_expiration), 0) > System.currentTimeMillis());
        AppDriver.waitForToast("No pending login requests after waiting 1 s.");
        assertEquals(0, list(main).getChildCount());

        AppDriver.tap(main, R.id.action_set_pin);
        assertEquals(main.getString(R.string.pin_required), AppDriver.title(main, R.id.action_set_pin));
        assertEquals("", prefs().getString(main.getString(R.string.credential_pin), ""));
    }

    @Test
    public void refusesShortPin() {
        AppDriver.tap(main, R.id.action_set_pin);
        AppDriver.enterPin("12");
        assertEquals("You cannot leave your 4 character PIN blank.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.dialog().isShowing());
        assertEquals("", prefs().getString(main.getString(R.string.credential_pin), ""));
    }

    @Test
    public void refreshWithoutTokenOpensInstallScreen() {
        AppDriver.tap(main, R.id.action_install_uninstall_token);
        AppDriver.tap(main, R.id.action_refresh);
        assertEquals(SSOInstallPKITokenActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(main.getString(R.string.error_credentials_not_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshWithExpiredPinAsksForPin() {
        AppDriver.setPin(main);
        AppDriver.waitForToast("No pending login requests");
        prefs().edit().putLong(main.getString(R.string.credential_pin_expiration), System.currentTimeMillis() - 1).commit();
        AppDriver.tap(main, R.id.action_refresh);
        assertEquals("PIN", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(main.getString(R.string.error_pin_not_set_or_expired), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.pin_required), AppDriver.title(main, R.id.action_set_pin));
    }

    /* with a PIN set and nothing pending, someone logs in to the app */
    private void pinSetAndLoginQueued(String appName) throws Exception {
        AppDriver.setPin(main);
        AppDriver.waitForToast("No pending login requests");
        AppDriver.queueLogin(appName);
    }

    @Test
    public void approvesPendingLoginFromItsCard() throws Exception {
        pinSetAndLoginQueued("App1");
        AppDriver.tap(main, R.id.action_refresh);
        card(main, "App1");
        // fetched again: the first card's countdown goes on
        AppDriver.tap(main, R.id.action_refresh);
        AlertDialog fetching = AppDriver.dialog();
        AppDriver.waitFor(() -> !fetching.isShowing());
        ViewGroup row = card(main, "App1");
        assertEquals("Log in to App1?", AppDriver.text(row, R.id.auth_body_display));
        assertEquals("Approve", AppDriver.text(row, R.id.approve_btn));
        assertEquals("Deny", AppDriver.text(row, R.id.deny_btn));
        assertTrue(AppDriver.text(row, R.id.request_timeout).matches("[1-6]?\\d"));

        row.findViewById(R.id.approve_btn).performClick();
        // and ends before the server's answer comes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AppDriver.waitForToast("Login to App1 approved.");
        AppDriver.waitFor(() -> list(main).getChildCount() == 0);
    }

    @Test
    public void deniesLoginShownOnLaunchAndOnNewIntent() throws Exception {
        pinSetAndLoginQueued("App2");
        Intent approve = new Intent(main, MainActivityNoNotifications.class).putExtra("action", "Approve Login");
        MainActivityNoNotifications launched = Robolectric.buildActivity(MainActivityNoNotifications.class, approve).setup().get();
        card(launched, "App2");

        ActivityController<MainActivityNoNotifications> broughtBack =
                Robolectric.buildActivity(MainActivityNoNotifications.class).setup();
        broughtBack.newIntent(approve);
        card(broughtBack.get(), "App2").findViewById(R.id.deny_btn).performClick();
        AppDriver.waitForToast("Login to App2 denied.");
    }

    @Test
    public void countdownRemovesCardAndSwipeDenies() throws Exception {
        pinSetAndLoginQueued("App3");
        AppDriver.tap(main, R.id.action_refresh);
        card(main, "App3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AppDriver.waitFor(() -> list(main).getAdapter().getCount() == 0);

        AppDriver.tap(main, R.id.action_refresh);
        View row = card(main, "App3");
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 12, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 14, 0));
        // denied, and the list is fetched again
        assertEquals("Fetching Apps...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        AppDriver.waitForToast("Login to App3 denied.");
    }
}
