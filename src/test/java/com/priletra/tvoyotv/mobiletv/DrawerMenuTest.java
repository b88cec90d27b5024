package com.priletra.tvoyotv.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.priletra.android.tools.dashboard.PriletraDashboard;
import com.priletra.stubs.ShadowPriletraDecoder;
import com.priletra.stubs.Stubs;
import com.priletra.tvoyotv.mobiletv.helpers.RewindHelper;
import com.priletra.tvoyotv.mobiletv.helpers.Statics;
import com.priletra.tvoyotv.mobiletv.ui.activity.LoginActivity;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;
import com.priletra.tvoyotv.mobiletv.ui.fragments.SwipeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Job 17: the drawer's rows and the action bar's menu popup. Also holds the start the job tests share. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {

    // ------------------------------------------------------------ shared start of the job tests

    /** A fresh app start: static state of earlier runs cleared, MainActivity launched until a channel plays. */
    static ActivityController<MainActivity> startApp() {
        resetApp();
        ActivityController<MainActivity> c = Stubs.launch(20000);
        assertTrue("channels shown and one tuned", Stubs.runUntil(() -> {
            MainFragment f = MainFragment.getInstance();
            return f != null && f.getChannelListView().getCount() > 0 && ShadowPriletraDecoder.getTunedStream() > 0;
        }, 20000));
        Stubs.settle(5000);
        while (shadowOf(c.get()).getNextStartedActivity() != null) {
            // the start's own requests (location permission) are not what the tests look for
        }
        return c;
    }

    /** Clears what the app keeps in static fields (AppTestBase's list and the play-control and dashboard ones). */
    static void resetApp() {
        Stubs.settle(5000);
        AppTestBase.forgetStatics();
        ReflectionHelpers.setStaticField(RewindHelper.class, "rewindSpeedCounter", 1);
        ReflectionHelpers.setStaticField(PriletraDashboard.class, "priletraDashboard", null);
        ReflectionHelpers.setStaticField(PriletraDashboard.class, "dismissedByUser", true);
        Statics.isSwipeRewindGoing = false;
        Statics.isPicsRewindGoing = false;
        Statics.isSwipeRewindEnabled = true;
        Statics.changeDir = false;
    }

    static View drawerRow(int id) {
        return SwipeFragment.getInstance().getView().findViewById(id);
    }

    static Dialog openMenuPopup(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_user_menu);
        Stubs.settle(2000);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertNotNull("menu popup", popup.findViewById(R.id.menu_about));
        assertTrue(popup.isShowing());
        return popup;
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    // ------------------------------------------------------------ job 17

    @Test
    public void drawerRowsTurnThePagerOpenGoToTimeAndTheMenu() {
        MainActivity activity = startApp().get();
        MainFragment main = MainFragment.getInstance();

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
        assertEquals(activity.getString(R.string.go_to_time), shadowOf(timeDialog).getTitle().toString());
        timeDialog.dismiss();

        drawerRow(R.id.open_settings).performClick();
        Stubs.settle(2000);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue("menu popup from the drawer", popup.isShowing() && popup.findViewById(R.id.menu_about) != null);
        popup.dismiss();

        // Logged out and online: the user row opens the login screen.
        drawerRow(R.id.user).performClick();
        Stubs.settle(2000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void userRowOfflineShowsTheErrorAndLoggedInDoesNothing() {
        MainActivity activity = startApp().get();

        offline();
        drawerRow(R.id.user).performClick();
        Stubs.settle(2000);
        assertNull("no login screen offline", shadowOf(activity).getNextStartedActivity());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.s_internet_neede), shadowOf(error).getMessage().toString());
        error.dismiss();

        Statics.isLogedIn = true;
        drawerRow(R.id.user).performClick();
        Stubs.settle(2000);
        assertNull("logged in: the user row opens nothing", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuPopupListsItsItemsAndLogOutOnlyWhenLoggedIn() {
        MainActivity activity = startApp().get();

        Dialog popup = openMenuPopup(activity);
        List<String> shown = Stubs.shownTexts(popup.getWindow().getDecorView());
        for (int item : new int[]{R.string.menu_settings, R.string.menu_tariffs, R.string.menu_my_profile,
                R.string.menu_service_Regulations, R.string.menu_about, R.string.menu_deactivate_account}) {
            assertTrue(activity.getString(item) + " in " + shown, shown.contains(activity.getString(item)));
        }
        assertFalse("no log out when logged out", shown.contains(activity.getString(R.string.menu_log_out)));

        Statics.isLogedIn = true;
        popup = openMenuPopup(activity);
        assertTrue("log out when logged in",
                Stubs.shownTexts(popup.getWindow().getDecorView()).contains(activity.getString(R.string.menu_log_out)));
    }
}
