package com.priletra.tvoyotv.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priletra.android.player.PriletraDecoder;
import com.priletra.android.tools.AppConfig;
import com.priletra.android.tools.R;
import com.priletra.stubs.ShadowPriletraDecoder;
import com.priletra.stubs.Stubs;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;
import com.priletra.tvoyotv.mobiletv.util.WebAsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The debug dashboard, with a config whose debug is on. */
public class DashboardTest extends AppTestBase {

    /**
     * Started in startInDebug; the tests read the intents it started from here.
     */
    private MainActivity activity;

    @Before
    public void startInDebug() {
        // Set before start() so that the config the app reads at start-up already has debug on.
        server.setDebug(true);
        activity = start();
    }

    @After
    public void debugOff() {
        // Clears the flag that the @Before set, after every test.
        server.setDebug(false);
    }

    /** A long press on the screen, as the user toggles the dashboard. */
    private void longPress() {
        // Down and up share the down time t. Stubs.advance between them moves the clock on so the
        // press lasts long enough to count as long, and Stubs.settle lets the resulting show or
        // hide run before the caller checks it.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        Stubs.advance(1500, 2000);
        activity.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
        Stubs.settle(1000);
    }

    /** Drags the view from one point to another and lets go. */
    private void drag(View v, int x, int y, int toX, int toY) {
        // All three events carry the same time t, so only the positions matter: a drag from
        // (100,100) to (150,120) is a move of 50 by 20.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Returns the popup the application showed last, not necessarily the dashboard. Once the log
     * view opens, this returns the log view.
     */
    private PopupWindow dashboard() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Throws if the id is absent from the popup or is not a TextView.
     */
    private String figure(int id) {
        return ((TextView) dashboard().getContentView().findViewById(id)).getText().toString();
    }

    /**
     * Returns whatever dialog was shown last, so if the button opens none, an earlier dialog comes
     * back.
     */
    private Dialog open(int button) {
        dashboard().getContentView().findViewById(button).performClick();
        Stubs.settle(2000);
        return ShadowDialog.getLatestDialog();
    }

    private List<String> engineLog() {
        List<String> l = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowPriletraDecoder.TAG)) l.add(item.msg);
        return l;
    }

    @Test
    public void longPressTogglesItAndTheFiguresFollowTheEngineAndAreShared() {
        longPress();
        assertTrue("dashboard shown", dashboard() != null && dashboard().isShowing());
        // Advancing the clock lets the board refresh its figures before they are read.
        Stubs.advance(600, 1000);
        assertEquals(String.valueOf(MainFragment.getCurrentChannel().getId()), figure(R.id.chanId));
        assertEquals(String.valueOf(ShadowPriletraDecoder.getTunedStream()), figure(R.id.chanStreamId));
        assertEquals("Live", figure(R.id.receiverMode));
        assertEquals(String.valueOf(PriletraDecoder.GetActiveConnects()), figure(R.id.activeConnects));

        // Pausing from the player's own button must switch the receiver mode figure from Live to
        // Time shift.
        MainFragment.getInstance().getMainLayout().findViewById(com.priletra.tvoyotv.mobiletv.R.id.pauseButton).performClick();
        Stubs.advance(600, 1000);
        assertEquals("Time shift", figure(R.id.receiverMode));

        // Share starts a chooser that wraps a send intent. Its text holds one "label: value" line
        // per figure, each ending in a newline.
        dashboard().getContentView().findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("channel id: " + MainFragment.getCurrentChannel().getId() + "\n"));
        assertTrue(shared, shared.contains("receiver mode: Time shift\n"));

        Dialog versions = open(R.id.versions);
        assertEquals(com.priletra.android.player.BuildConfig.VERSION_NAME,
                ((TextView) versions.findViewById(R.id.lib)).getText().toString());
        assertEquals(activity.getString(com.priletra.tvoyotv.mobiletv.R.string.APPVersionName),
                ((TextView) versions.findViewById(R.id.app)).getText().toString());
        assertEquals(activity.getString(R.string.PriletraAndroidToolsLibVersionName),
                ((TextView) versions.findViewById(R.id.tools)).getText().toString());
        versions.dismiss();

        // First drag moves 50,20 and the second 10,5. The expected 60,25 equals 50+10 and 20+5, so
        // the window position adds up across drags instead of starting over.
        View board = dashboard().getContentView();
        drag(board, 100, 100, 150, 120);
        drag(board, 300, 300, 310, 305);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) board.getRootView().getLayoutParams();
        assertEquals("a second drag goes on from the first", 60, at.x);
        assertEquals(25, at.y);

        // A second long press must hide the same board.
        longPress();
        assertFalse("dashboard hidden", dashboard().isShowing());
    }

    @Test
    public void settingsRestartThePlayerAndResetClearsThem() {
        longPress();
        PopupWindow first = dashboard();
        Dialog settings = open(R.id.settings);
        ((EditText) settings.findViewById(R.id.connections)).setText("x");
        // Cleared so that only lines caused by the done click are checked. "x" is no number, so
        // the player must not be stopped.
        ShadowLog.clear();
        settings.findViewById(R.id.done).performClick();
        Stubs.settle(1000);
        assertFalse("bad input leaves the player playing", engineLog().contains("StopPriletraOTT"));

        settings = open(R.id.settings);
        ((EditText) settings.findViewById(R.id.connections)).setText("2");
        ((EditText) settings.findViewById(R.id.maxBitrate)).setText("2000");
        ShadowLog.clear();
        settings.findViewById(R.id.done).performClick();
        Stubs.settle(3000);

        List<String> log = engineLog();
        // Takes the first stop and the last start, so the slice between them covers everything
        // sent while the player was down.
        int stop = log.indexOf("StopPriletraOTT"), start = log.lastIndexOf("StartPriletraOTT");
        assertTrue("stopped, then started again: " + log, stop >= 0 && start > stop);
        // The engine must see the server list cleared, then rebuilt, with the new bitrate applied
        // before the restart.
        assertTrue(log.toString(), log.subList(stop, start).containsAll(List.of("OptionsClearServers",
                "OptionsAddServer 127.0.0.2", "OptionsAddServer 127.0.0.3", "SetMaxBitrate 2000")));
        assertFalse("two connections: " + log, log.subList(stop, start).contains("OptionsAddServer 127.0.0.4"));
        assertTrue("channel tuned again", log.subList(start, log.size()).stream().anyMatch(l -> l.startsWith("TuneToChannel")));
        // The accepted values are saved under aquaIps and maxBitrate.
        SharedPreferences prefs = prefs();
        assertEquals(2, prefs.getInt("aquaIps", -1));
        assertEquals(2000, prefs.getInt("maxBitrate", -1));
        // The board stayed open through the restart. After this press, neither the first popup nor
        // the current one may be showing, so no second board survives.
        longPress();
        assertFalse("one dashboard across the restart, and a long press hides it",
                first.isShowing() || dashboard().isShowing());

        // Reset asks first. The positive button clears the saved settings and the config URL, then
        // starts MainActivity again.
        dashboard().getContentView().findViewById(R.id.reset).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stubs.settle(2000);
        assertFalse(prefs.contains("aquaIps"));
        assertFalse(prefs.contains("maxBitrate"));
        assertFalse("config URL back to the built-in one", prefs.contains(Stubs.CONFIG_URL_PREF));
        assertEquals("app restarted", MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configUrlManagerTestsTheUrlAndSavesOnlyAGoodOne() {
        longPress();
        Dialog manager = open(R.id.url);
        // The URL is typed without its scheme, yet the saved value carries server.baseUrl(),
        // scheme included.
        String host = server.baseUrl().substring("http://".length());
        SharedPreferences prefs = prefs();
        String before = prefs.getString(Stubs.CONFIG_URL_PREF, null);
        EditText url = (EditText) manager.findViewById(R.id.url);

        // A config path the server does not serve must show the error, leave the saved URL as it
        // was and start nothing.
        url.setText(host + "/conf/none.cfg");
        manager.findViewById(R.id.done).performClick();
        Stubs.settle(5000);
        assertEquals("a failing URL shows the error", View.VISIBLE, manager.findViewById(R.id.error).getVisibility());
        assertEquals(before, prefs.getString(Stubs.CONFIG_URL_PREF, null));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The session id from before the change, checked later to be closed once the app has
        // restarted.
        String sid = WebAsyncTask.getSessionId();
        url.setText(host + "/conf/app-1.cfg");
        ShadowLog.clear();
        manager.findViewById(R.id.done).performClick();
        Stubs.settle(5000);
        assertTrue("tested against the server",
                server.calls().stream().anyMatch(c -> c.path.equals("/conf/app-1.cfg")));
        assertEquals(server.baseUrl() + "/conf/app-1.cfg", prefs.getString(Stubs.CONFIG_URL_PREF, null));

        opened(MainActivity.class); // the app restarted, on a new session with the chosen config
        assertFalse(server.session(sid).open);
        assertTrue(WebAsyncTask.getSessionId() != null && server.session(WebAsyncTask.getSessionId()).open);
        assertEquals(2, AppConfig.getCfgVersion());
        assertEquals("Reserve", AppConfig.getCurrentAppParams().getName());
        assertTrue(engineLog().toString(), engineLog().contains("OptionsAddServer 127.0.0.5"));
        assertEquals(MainFragment.getCurrentChannel().getStreamId(), ShadowPriletraDecoder.getTunedStream());
    }

    @Test
    public void logViewerShowsTheEngineLines() {
        longPress();
        PopupWindow board = dashboard();
        // The log button opens a second popup, which then becomes the latest, so dashboard()
        // returns the log view.
        board.getContentView().findViewById(R.id.log).performClick();
        Stubs.settle(2000);
        PopupWindow logView = dashboard();
        assertTrue("log view open", logView != board && logView.isShowing());
        // Waits up to 5000 for a shown line naming the stream the engine was tuned to.
        assertTrue(Stubs.runUntil(() -> Stubs.shownTexts(logView.getContentView()).stream()
                .anyMatch(t -> t.contains("TuneToChannel stream=" + ShadowPriletraDecoder.getTunedStream())), 5000));
    }
}
