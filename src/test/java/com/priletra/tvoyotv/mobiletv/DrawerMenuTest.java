/*
 * Tests the navigation drawer's rows and the menu popup on a started MainActivity. Each row comes
 * from the base class's drawerRow and is clicked, and the UI settles before the result is checked:
 * the pager's page, the go-to-time dialog, the menu popup, or the login activity that was started.
 * The offline test makes sure the user row shows an error instead of starting login. The menu test
 * gathers every text shown in the popup's window and checks each item against its string resource.
 */
package com.priletra.tvoyotv.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.priletra.stubs.Stubs;
import com.priletra.tvoyotv.mobiletv.ui.activity.LoginActivity;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The drawer's rows and the action bar's menu popup. */
public class DrawerMenuTest extends AppTestBase {

    @Test
    public void drawerRowsTurnThePagerOpenGoToTimeAndTheMenu() {
        MainActivity activity = start();
        MainFragment main = main();

        // The programmes row turns the pager to page 1, and the channels row turns it back to page
        // 0.
        drawerRow(R.id.programs).performClick();
        Stubs.settle(2000);
        assertEquals("programmes page", 1, main.getSlidePager().getCurrentItem());

        drawerRow(R.id.channels).performClick();
        Stubs.settle(2000);
        assertEquals("channels page", 0, main.getSlidePager().getCurrentItem());

        drawerRow(R.id.go_to_time).performClick();
        Stubs.settle(2000);
        AlertDialog timeDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(timeDialog.isShowing());
        // The dialog is recognised by its title, which must be the go_to_time string.
        assertEquals(activity.getString(R.string.go_to_time), shadowOf(timeDialog).getTitle().toString());
        timeDialog.dismiss();

        drawerRow(R.id.open_settings).performClick();
        Stubs.settle(2000);
        // The drawer opens the same menu popup as the action bar, recognised by its menu_about
        // item.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue("menu popup from the drawer", popup.isShowing() && popup.findViewById(R.id.menu_about) != null);
        popup.dismiss();

        // Logged out and online: the user row opens the login screen.
        drawerRow(R.id.user).performClick();
        opened(LoginActivity.class);
    }

    @Test
    public void userRowOfflineShowsTheError() {
        MainActivity activity = start();
        // offline() comes after start, so start-up runs online and only the row's click sees no
        // connection.
        offline();
        drawerRow(R.id.user).performClick();
        Stubs.settle(2000);
        // Nothing may be started; instead an alert shows the internet-needed message.
        assertNull("no login screen offline", shadowOf(activity).getNextStartedActivity());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.s_internet_neede), shadowOf(error).getMessage().toString());
    }

    /** Logged in, log out is listed too: AccountTest's log-out test. */
    @Test
    public void menuPopupListsItsItemsAndNoLogOutWhenLoggedOut() {
        MainActivity activity = start();
        // Collects all texts shown under the popup's decor view, so items are matched by their
        // displayed string.
        List<String> shown = Stubs.shownTexts(openMenuPopup(activity).getWindow().getDecorView());
        for (int item : new int[]{R.string.menu_settings, R.string.menu_tariffs, R.string.menu_my_profile,
                R.string.menu_service_Regulations, R.string.menu_about, R.string.menu_deactivate_account}) {
            assertTrue(activity.getString(item) + " in " + shown, shown.contains(activity.getString(item)));
        }
        // Logged out, the log-out item must be missing; AccountTest covers the logged-in list.
        assertFalse("no log out when logged out", shown.contains(activity.getString(R.string.menu_log_out)));
    }
}
