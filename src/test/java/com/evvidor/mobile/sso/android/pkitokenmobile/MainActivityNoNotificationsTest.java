package com.evvidor.mobile.sso.android.pkitokenmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/* The app's start: MainActivityNoNotifications, the launcher activity, opens with its toolbar menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityNoNotificationsTest {

    @Test
    public void startsWithMenuForNoTokenAndNoPin() {
        MainActivityNoNotifications main = AppDriver.startMain();
        assertEquals(main.getString(R.string.pki_required), AppDriver.title(main, R.id.action_install_uninstall_token));
        assertEquals(main.getString(R.string.pin_required), AppDriver.title(main, R.id.action_set_pin));
        assertFalse(AppDriver.menu(main).findItem(R.id.action_prod_stg_switch).isChecked());
        // no token: no push-token registration is sent
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
