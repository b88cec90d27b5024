package com.priletra.tvoyotv.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.priletra.stubs.MiddlewareServer;
import com.priletra.stubs.ShadowPriletraDecoder;
import com.priletra.stubs.Stubs;
import com.priletra.tvoyotv.mobiletv.helpers.Statics;
import com.priletra.tvoyotv.mobiletv.ui.activity.AboutActivity;
import com.priletra.tvoyotv.mobiletv.ui.activity.SettingsActivity;
import com.priletra.tvoyotv.mobiletv.ui.activity.WebActivity;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Jobs 8 (settings), 9 (about) and 10 (web pages), reached from the menu popup. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static List<String> channelNames() {
        return Stubs.shownTexts(MainFragment.getInstance().getChannelListView());
    }

    @Test
    public void englishAndHighQualityReachTheServerAndTheChannelNames() {
        MiddlewareServer server = Stubs.server();
        MainActivity main = DrawerMenuTest.startApp().get();
        assertTrue("Russian names first: " + channelNames(), channelNames().contains("Первый городской"));

        DrawerMenuTest.openMenuPopup(main).findViewById(R.id.action_user_menu).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                started(main, SettingsActivity.class)).setup().get();
        settings.findViewById(R.id.radioEng).performClick();
        settings.findViewById(R.id.radioHigh).performClick();
        assertEquals("en", settings.getResources().getConfiguration().locale.getLanguage());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(settings).getInt("VIDEO_QUALITY", 1));

        server.clearCalls();
        shadowOf(settings).clickMenuItem(android.R.id.home);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, started(settings, MainActivity.class))
                .setup().get();
        assertTrue("English names: " + channelNames(), Stubs.runUntil(
                () -> MainFragment.getInstance().getActivity() == again && channelNames().contains("City One"), 20000));

        MiddlewareServer.Call ssp = server.calls("ssp").get(0);
        assertEquals("2", ssp.params.get("lang"));
        assertEquals("3", ssp.params.get("maxq"));
        assertEquals("Go to time", again.getString(R.string.go_to_time));
    }

    @Test
    public void aboutShowsTheVersionsAndOpensTheLink() {
        ActivityController<MainActivity> app = DrawerMenuTest.startApp();
        MainActivity main = app.get();

        DrawerMenuTest.openMenuPopup(main).findViewById(R.id.menu_about).performClick();
        app.userLeaving().pause().stop();
        assertNull("the player stops while the user is away", Statics.decoder);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(main, AboutActivity.class))
                .setup().get();
        assertEquals("APP version: " + about.getString(R.string.APPVersionName),
                ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        assertEquals("Lib version: " + about.getString(R.string.PriletraAndroidPlayerLibVersionName),
                ((TextView) about.findViewById(R.id.version_lib)).getText().toString());

        about.findViewById(R.id.priletra_link).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(about.getString(R.string.priletra_link), link.getDataString());

        about.onBackPressed();
        app.restart().resume();
        assertTrue("back from About, the channel plays again", Stubs.runUntil(() -> Statics.decoder != null
                && ShadowPriletraDecoder.getTunedStream() == MainFragment.getCurrentChannel().getStreamId(), 10000));
    }

    @Test
    public void webPagesOpenInWebActivityAndOfflineShowsTheError() {
        MainActivity main = DrawerMenuTest.startApp().get();
        int[][] pages = {{R.id.menu_tariffs, R.string.menu_tariffs_link},
                {R.id.menu_my_profile, R.string.menu_my_profile_link},
                {R.id.menu_service_Regulations, R.string.menu_service_Regulations_link},
                {R.id.menu_deactivate_account, R.string.menu_deactivate_account_link}};
        for (int[] page : pages) {
            DrawerMenuTest.openMenuPopup(main).findViewById(page[0]).performClick();
            assertEquals(main.getString(page[1]), started(main, WebActivity.class).getStringExtra("URL"));
        }

        DrawerMenuTest.offline();
        DrawerMenuTest.openMenuPopup(main).findViewById(R.id.menu_tariffs).performClick();
        Stubs.settle(2000);
        assertNull("no page offline", shadowOf(main).getNextStartedActivity());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(main.getString(R.string.s_internet_neede), shadowOf(error).getMessage().toString());
    }
}
