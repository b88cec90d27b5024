package com.priletra.tvoyotv.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.priletra.stubs.ShadowPriletraDecoder;
import com.priletra.stubs.Stubs;
import com.priletra.tvoyotv.mobiletv.helpers.Statics;
import com.priletra.tvoyotv.mobiletv.ui.activity.AboutActivity;
import com.priletra.tvoyotv.mobiletv.ui.activity.SettingsActivity;
import com.priletra.tvoyotv.mobiletv.ui.activity.WebActivity;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Settings, about and the web pages, reached from the menu popup. */
public class SettingsScreensTest extends AppTestBase {

    private static List<String> channelNames() {
        return Stubs.shownTexts(main().getChannelListView());
    }

    /** The video quality the settings save: MainScreenTest.videoQualityChosenInSettingsReachesTheServer. */
    @Test
    public void englishReachesTheServerAndTheChannelNames() {
        MainActivity main = start();
        assertTrue("Russian names first: " + channelNames(), channelNames().contains("Первый городской"));

        openMenuPopup(main).findViewById(R.id.action_user_menu).performClick();
        SettingsActivity settings = opened(SettingsActivity.class);
        settings.findViewById(R.id.radioEng).performClick();
        assertEquals("en", settings.getResources().getConfiguration().locale.getLanguage());

        server.clearCalls();
        shadowOf(settings).clickMenuItem(android.R.id.home);
        MainActivity again = opened(MainActivity.class);
        assertTrue("English names: " + channelNames(), Stubs.runUntil(
                () -> main().getActivity() == again && channelNames().contains("City One"), 20000));
        assertEquals("2", last("ssp", "lang"));
        assertEquals("Go to time", again.getString(R.string.go_to_time));
    }

    @Test
    public void aboutShowsTheVersionsAndOpensTheLink() {
        MainActivity main = start();
        openMenuPopup(main).findViewById(R.id.menu_about).performClick();
        AboutActivity about = opened(AboutActivity.class);
        assertNull("the player stops while the user is away", Statics.decoder);
        assertEquals("APP version: " + about.getString(R.string.APPVersionName),
                ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        assertEquals("Lib version: " + com.priletra.android.player.BuildConfig.VERSION_NAME,
                ((TextView) about.findViewById(R.id.version_lib)).getText().toString());

        about.findViewById(R.id.priletra_link).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(about.getString(R.string.priletra_link), link.getDataString());

        ShadowLog.clear();
        back();
        assertTrue("back from About, the channel plays again", Stubs.runUntil(() -> Statics.decoder != null
                && ShadowPriletraDecoder.getTunedStream() == MainFragment.getCurrentChannel().getStreamId(), 10000));
        Stubs.settle(3000);
        assertEquals("the reload tunes the current channel once", 1, ShadowLog.getLogsForTag(ShadowPriletraDecoder.TAG)
                .stream().filter(l -> l.msg.startsWith("TuneToChannel")).count());
    }

    @Test
    public void webPagesOpenInWebActivityAndOfflineShowsTheError() {
        MainActivity main = start();
        int[][] pages = {{R.id.menu_tariffs, R.string.menu_tariffs_link},
                {R.id.menu_my_profile, R.string.menu_my_profile_link},
                {R.id.menu_service_Regulations, R.string.menu_service_Regulations_link},
                {R.id.menu_deactivate_account, R.string.menu_deactivate_account_link}};
        for (int[] page : pages) {
            openMenuPopup(main).findViewById(page[0]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(main.getString(page[1]), next.getStringExtra("URL"));
        }

        offline();
        openMenuPopup(main).findViewById(R.id.menu_tariffs).performClick();
        Stubs.settle(2000);
        assertNull("no page offline", shadowOf(main).getNextStartedActivity());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(main.getString(R.string.s_internet_neede), shadowOf(error).getMessage().toString());
    }
}
