/*
 * Start, switch channel, the programme guide and the chosen video quality, run as the user runs
 * them on MainActivity against the stand-ins in stubs/.
 */
package com.priletra.tvoyotv.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.priletra.stubs.MiddlewareServer;
import com.priletra.stubs.ShadowPriletraDecoder;
import com.priletra.stubs.Stubs;
import com.priletra.tvoyotv.mobiletv.ui.activity.SettingsActivity;
import com.priletra.tvoyotv.mobiletv.util.WebAsyncTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;

public class MainScreenTest extends AppTestBase {

    /** Channel 1's daily starts in stubs/data/middleware.txt. */
    private static final String[] CITY_ONE_STARTS =
            {"00:00", "06:00", "09:00", "10:00", "13:00", "14:00", "18:00", "19:00", "21:30", "22:30"};

    @Test
    public void startLoadsSavedConfigOpensSessionStartsPlayerAndTunesSavedChannel() {
        // Saved before start so that start-up tunes channel 2, whose stream is 5002.
        prefs().edit().putInt("CHANNEL_ID", 2).commit();
        MainActivity a = start();

        boolean savedConfigRead = false;
        // The |= keeps the flag true once any recorded call read the saved config path.
        for (MiddlewareServer.Call c : server.calls()) savedConfigRead |= c.path.equals("/conf/app.cfg");
        assertTrue("the saved config URL was read", savedConfigRead);
        String sid = WebAsyncTask.getSessionId();
        // Exactly one son call opened the session, and the gsp and ssp calls after it carry its
        // sid.
        assertEquals(1, server.calls("son").size());
        assertNotNull(server.session(sid));
        assertEquals(sid, last("gsp", "sid"));
        assertEquals(sid, last("ssp", "sid"));

        assertTrue(ShadowPriletraDecoder.isStarted());
        // The count of 14 fcc entries shows the config's decoder parameters were passed on to the
        // engine.
        assertEquals("the config's decoder parameters reached the engine", 14, ShadowPriletraDecoder.getFcc().size());
        assertEquals(5002, ShadowPriletraDecoder.getTunedStream());
        assertTrue(ShadowPriletraDecoder.isLive());
        assertEquals(Arrays.asList("127.0.0.3", "127.0.0.4"), ShadowPriletraDecoder.getServers());

        ListView list = main().getChannelListView();
        assertEquals(Arrays.asList("Первый городской", "Новости 24", "Детский"), Stubs.shownTexts(list));
        // Each of the three rows must show a bitmap logo that is 96 px wide.
        for (int i = 0; i < 3; i++) {
            Drawable logo = ((ImageView) row(list, i).findViewById(R.id.chan_logo)).getDrawable();
            assertTrue("logo of row " + i, logo instanceof BitmapDrawable);
            assertEquals(96, ((BitmapDrawable) logo).getBitmap().getWidth());
        }
        // Row 1 is channel 2, the saved channel, so it carries the current-channel background.
        assertEquals(a.getResources().getColor(R.color.curChannelBack), background(row(list, 1)));
    }

    @Test
    public void tappingARowTunesItLiveMarksItSavesItAndLoadsItsGuide() {
        start();
        ListView list = main().getChannelListView();

        // Passes the row's view, position and id as a tap would. The settle lets the tune and the
        // guide load finish.
        list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
        Stubs.settle(10000);

        assertEquals(5002, ShadowPriletraDecoder.getTunedStream());
        assertTrue(ShadowPriletraDecoder.isLive());
        assertEquals(Arrays.asList("127.0.0.3", "127.0.0.4"), ShadowPriletraDecoder.getServers());
        int marked = list.getResources().getColor(R.color.curChannelBack);
        assertEquals(marked, background(row(list, 1)));
        assertNotEquals(marked, background(row(list, 0)));
        assertEquals(2, prefs().getInt("CHANNEL_ID", -1));
        // The guide request names channel 2 as its cid, and its programmes fill the guide list.
        assertEquals("2", last("epg", "cid"));
        List<String> guide = names(main().getEPGListView());
        assertTrue(guide.toString(), guide.contains("Утренний выпуск") && guide.contains("Экономика"));
    }

    @Test
    public void arrowShowsAChannelsDayWithTheAiringProgrammeAndPullingLoadsTheDayBefore() throws Exception {
        // Channel 1 is saved so that the arrow on row 2 shows the guide of a channel other than
        // the playing one.
        prefs().edit().putInt("CHANNEL_ID", 1).commit();
        start();
        ListView list = main().getChannelListView();
        row(list, 2).findViewById(R.id.arrow_right).performClick();
        Stubs.settle(10000);
        assertEquals(1, main().getSlidePager().getCurrentItem());
        // The arrow turns the pager to the guide page and asks for channel 3's guide.
        assertEquals("3", last("epg", "cid"));
        List<String> kids = names(main().getEPGListView());
        assertTrue(kids.toString(), kids.contains("Сказки на ночь") && kids.contains("Учимся играя"));

        // Starts at the first start and keeps the last one not after now. At 09:30 the loop ends
        // on "09:00"; before 06:00 it stays "00:00".
        String airing = CITY_ONE_STARTS[0];
        for (String s : CITY_ONE_STARTS) if (!LocalTime.parse(s).isAfter(LocalTime.now())) airing = s;
        row(list, 0).findViewById(R.id.arrow_right).performClick();
        Stubs.settle(10000);
        ListView guide = main().getEPGListView();
        int markedColour = guide.getResources().getColor(R.color.curProgramTextBack);
        String marked = null;
        row(guide, 0);
        // Scans the laid-out guide rows. The row with curProgramTextBack as its background gives
        // the marked time.
        for (int i = 0; i < guide.getChildCount(); i++) {
            View r = guide.getChildAt(i);
            if (background(r) == markedColour) marked = ((TextView) r.findViewById(R.id.prog_time)).getText().toString();
        }
        assertEquals("the airing programme is marked", airing, marked);
        TextView header = main().getMainLayout().findViewById(R.id.txtProgHeader);
        String today = header.getText().toString();
        // The first 8 characters of sdt are the day in yyyyMMdd form, parsed below.
        String sdt = last("epg", "sdt");

        Thread.sleep(2100); // a channel's guide is not loaded again within 2 s
        SwipyRefreshLayout pull = main().getRefreshLayout();
        // The listener is read from the layout's mListener field by reflection, then called as a
        // pull from the top.
        ReflectionHelpers.<SwipyRefreshLayout.OnRefreshListener>getField(pull, "mListener")
                .onRefresh(SwipyRefreshLayoutDirection.TOP);
        Stubs.settle(10000);

        // The new request's day must be exactly one day before the day shown first, still for
        // channel 1, and the header text must change with it.
        LocalDate day = LocalDate.parse(sdt.substring(0, 8), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(day.minusDays(1).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE),
                last("epg", "sdt").substring(0, 8));
        assertEquals("1", last("epg", "cid"));
        assertNotEquals(today, header.getText().toString());
        assertTrue(guide.getCount() > 0);
    }

    @Test
    public void withNoChannelSavedTheFirstIsTuned() {
        start();
        // With no saved channel, the first channel is tuned (stream 5001) and its id is saved.
        assertEquals(5001, ShadowPriletraDecoder.getTunedStream());
        assertEquals(1, prefs().getInt("CHANNEL_ID", -1));
    }

    /** The quality picked in the settings is what the session's parameters carry. */
    @Test
    public void videoQualityChosenInSettingsReachesTheServer() {
        // The settings screen is built and High is picked before start(), so the session opened at
        // start-up carries the choice.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.radioHigh).performClick();
        start();
        // High reaches the session as maxq 3, and ssp sends lang "1".
        assertEquals(Integer.valueOf(3), server.session(WebAsyncTask.getSessionId()).maxq);
        assertEquals("1", last("ssp", "lang"));
    }

    /**
     * Gives the colour of a plain colour background, or 0 for any other background or none.
     */
    private static int background(View v) {
        Drawable d = v.getBackground();
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : 0;
    }
}
