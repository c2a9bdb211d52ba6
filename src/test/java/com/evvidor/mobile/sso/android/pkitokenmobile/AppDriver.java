package com.evvidor.mobile.sso.android.pkitokenmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/* Drives the app as a person would, against the server stand-in that Maven starts (stubs/server). */
class AppDriver {
    static final String USER = "alice";
    static final String PASSWORD = "alice-password";
    static final String UPN = USER + "@corp.example";

    /* idles the main looper until the condition holds, for at most 30 s */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /* waits for a toast that holds the text */
    static void waitForToast(String text) {
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text));
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    static void waitForServer() {
        waitFor(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("sso.corp.example", 443), 500);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    static MainActivityNoNotifications startMain() {
        MainActivityNoNotifications main = Robolectric.buildActivity(MainActivityNoNotifications.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static void tap(Activity activity, int menuItemId) {
        menu(activity).performIdentifierAction(menuItemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title(Activity activity, int menuItemId) {
        return menu(activity).findItem(menuItemId).getTitle().toString();
    }

    /* the install screen that main started for result, with its fields typed and its button pressed */
    static SSOInstallPKITokenActivity install(MainActivityNoNotifications main, String password) {
        waitForServer();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        SSOInstallPKITokenActivity screen = Robolectric.buildActivity(SSOInstallPKITokenActivity.class, started).setup().get();
        ((EditText) screen.findViewById(R.id.username_tb)).setText(USER);
        ((EditText) screen.findViewById(R.id.password_tb)).setText(password);
        ((EditText) screen.findViewById(R.id.otp_tb)).setText("123456");
        ViewGroup form = (ViewGroup) screen.findViewById(R.id.error_tv).getParent();
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof Button) {
                form.getChildAt(i).performClick();
            }
        }
        return screen;
    }

    /* installs the token through the menu and the install screen, and hands the result to main */
    static void installToken(MainActivityNoNotifications main) {
        tap(main, R.id.action_install_uninstall_token);
        SSOInstallPKITokenActivity screen = install(main, PASSWORD);
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, SSOInstallPKITokenActivity.class), Activity.RESULT_OK, null);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /* types the PIN into the open PIN dialog and presses OK */
    static void enterPin(String pin) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.dialog_enter_pin)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /* sets the PIN through the menu and waits for the server's approval */
    static void setPin(MainActivityNoNotifications main) {
        tap(main, R.id.action_set_pin);
        enterPin("4321");
        waitFor(() -> title(main, R.id.action_set_pin).equals(main.getString(R.string.pin_not_required)));
    }

    /* someone logging in to an app: the stand-in keeps a pending login request for the user */
    static void queueLogin(String appName) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://sso.corp.example/queue").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(UPN, "UTF-8") + "&appname=" + appName).getBytes("UTF-8"));
        }
        assertEquals(200, connection.getResponseCode());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
