package com.priletra.tvoyotv.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priletra.android.player.PriletraDecoder;
import com.priletra.android.tools.AppConfig;
import com.priletra.android.tools.Time;
import com.priletra.stubs.ShadowPriletraDecoder;
import com.priletra.stubs.Stubs;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** Play control, swipe rewind, the picture strip and go to time, on the engine stand-in. */
public class PlayControlTest extends AppTestBase {

    /**
     * Looks the id up in the current MainFragment's main layout.
     */
    private static View view(int id) {
        return MainFragment.getInstance().getMainLayout().findViewById(id);
    }

    private static void click(int id) {
        view(id).performClick();
        Stubs.settle(2000);
    }

    /**
     * An empty string means the speed label is not visible.
     */
    private static String speedShown() {
        TextView t = (TextView) view(R.id.rewindSpeed);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /**
     * Converts dp to pixels: with a density of 2.0, 100 dp is 200 px.
     */
    private static float px(float dp) {
        return dp * MainFragment.getInstance().getResources().getDisplayMetrics().density;
    }

    /**
     * Screen width or height in dp, which depends on the "land" qualifier of the test.
     */
    private static float screenDp(boolean width) {
        android.util.DisplayMetrics m = MainFragment.getInstance().getResources().getDisplayMetrics();
        return (width ? m.widthPixels : m.heightPixels) / m.density;
    }

    /**
     * Uptime of the last ACTION_DOWN, used as the down time of every event in that gesture.
     */
    private static long down;
    /** The wall clock just before the finger went down; the engine's time right after the last touch. */
    private static long downWall, engineAfterTouch;

    /** One touch of a finger on the video, at dp coordinates. */
    private static void touch(int action, float xDp, float yDp) {
        // Only a down resets the stored times, so moves and the up share its down time.
        if (action == MotionEvent.ACTION_DOWN) {
            down = SystemClock.uptimeMillis();
            downWall = System.currentTimeMillis();
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, px(xDp), px(yDp), 0);
        MainFragment.getInstance().getMainLayout().findViewById(R.id.surfaceView).dispatchTouchEvent(e);
        e.recycle();
        // Read straight after dispatch, before settling, so that it reflects any tune the touch
        // itself made.
        engineAfterTouch = PriletraDecoder.GetVisibleTime();
        Stubs.settle(1000);
    }

    @Test
    public void pausePlayFastForwardBackwardAndBackToLive() {
        start();
        assertTrue(ShadowPriletraDecoder.isLive());

        click(R.id.pauseButton);
        // The pause button toggles: the first press gives speed 0 and leaves live, the second
        // plays at 1.
        assertEquals("paused", 0, ShadowPriletraDecoder.getSpeed());
        assertFalse(ShadowPriletraDecoder.isLive());
        click(R.id.pauseButton);
        assertEquals("playing", 1, ShadowPriletraDecoder.getSpeed());

        // From 1, two forward presses give 2 then 4. Reversing direction restarts the magnitude at
        // 2, so backward gives -2.
        click(R.id.forwardButton);
        click(R.id.forwardButton);
        assertEquals(4, ShadowPriletraDecoder.getSpeed());
        assertEquals("4", speedShown());
        click(R.id.backwardButton);
        assertEquals("a turn starts again at 2", -2, ShadowPriletraDecoder.getSpeed());
        assertEquals("2", speedShown());

        // Live restores live play at speed 1 and hides the speed label.
        click(R.id.liveButton);
        assertTrue(ShadowPriletraDecoder.isLive());
        assertEquals(1, ShadowPriletraDecoder.getSpeed());
        assertEquals("", speedShown());
    }

    @Test
    public void speedStepsStopAt32AndPlayResetsThem() {
        start();
        click(R.id.pauseButton);
        // From pause, each backward press doubles the speed, and the sixth stays at -32. The label
        // shows only the magnitude, "32".
        for (long expected : new long[]{-2, -4, -8, -16, -32, -32}) {
            click(R.id.backwardButton);
            assertEquals(expected, ShadowPriletraDecoder.getSpeed());
        }
        assertEquals("32", speedShown());

        click(R.id.pauseButton); // play
        assertEquals(1, ShadowPriletraDecoder.getSpeed());
        click(R.id.forwardButton);
        assertEquals("after play the steps start at 2 again", 2, ShadowPriletraDecoder.getSpeed());
    }

    @Test
    @Config(qualifiers = "land")
    public void swipeOnTheVideoSeeksWithPreviewAndTunesThatTime() {
        start();
        // mid is the screen centre in dp, band a third of that, and y sits near the top. At 640 dp
        // wide, mid is 320 and band about 106.7, so the finger goes down 5 dp left of 426.7.
        float mid = screenDp(true) / 2, band = mid / 3, y = 40;
        server.clearCalls();

        touch(MotionEvent.ACTION_DOWN, mid + band - 5, y);
        touch(MotionEvent.ACTION_MOVE, mid + band - 35, y); // past the dead zone: seeking starts here
        touch(MotionEvent.ACTION_MOVE, mid + band - 135, y); // 100 dp: 10 s back
        assertEquals("paused while seeking", 0, ShadowPriletraDecoder.getSpeed());
        TextView time = (TextView) view(R.id.rewindInfoTime);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The seek time is shown as two-digit fields joined by " : ".
        assertTrue(time.getText().toString(), time.getText().toString().matches("\\d\\d : \\d\\d : \\d\\d"));
        ImageView preview = (ImageView) view(R.id.rewindImage);
        assertTrue("preview picture shown", Stubs.runUntil(() -> preview.getDrawable() != null
                && preview.getVisibility() == View.VISIBLE, 10000));
        // The full preview picture is a .jpg under /pix/ whose name does not end in "s.jpg".
        assertTrue("picture asked for", server.calls().stream()
                .anyMatch(c -> c.path.startsWith("/pix/") && c.path.endsWith(".jpg") && !c.path.endsWith("s.jpg")));

        touch(MotionEvent.ACTION_UP, mid + band - 135, y);
        assertFalse("time shift after letting go", ShadowPriletraDecoder.isLive());
        assertEquals(1, ShadowPriletraDecoder.getSpeed());
        // Tuned when the finger lifts: the live time at its touch less 10 s, in the engine's whole seconds.
        long tuned = (Time.convert(engineAfterTouch) - AppConfig.getTimeShiftMS()) / 1000;
        long late = tuned - (downWall - 10_000) / 1000;
        assertTrue("10 s before the touch, tuned " + late + " s later", late == 0 || late == 1);
        firstFrameHidesThePreview();

        // From live, a drag begun left of the band and let go before its first repeat stays live,
        // not at the time of the swipe before.
        click(R.id.liveButton);
        touch(MotionEvent.ACTION_DOWN, mid - band - 20, y);
        touch(MotionEvent.ACTION_MOVE, mid - band - 60, y);
        touch(MotionEvent.ACTION_UP, mid - band - 60, y);
        assertTrue(ShadowPriletraDecoder.isLive());
    }

    @Test
    @Config(qualifiers = "land")
    public void pictureStripScrollsAndATapJumpsToItsTime() {
        start();
        // h is the screen height in dp, so touches at h - 10 land near the bottom edge.
        float mid = screenDp(true) / 2, h = screenDp(false);
        RecyclerView strip = (RecyclerView) view(R.id.rewindPicsList);
        touch(MotionEvent.ACTION_DOWN, mid, h - 10);
        touch(MotionEvent.ACTION_MOVE, mid + 40, h - 12); // a sideways drag at the bottom fades it in
        touch(MotionEvent.ACTION_UP, mid + 40, h - 12);
        assertEquals(View.VISIBLE, view(R.id.rewindPicsLayout).getVisibility());
        assertTrue(Stubs.runUntil(() -> strip.getChildCount() > 2, 10000));
        // The newest picture is the last child. Its label must stay the same after 3 s, so the
        // strip does not scroll by itself.
        String newest = label(strip.getChildAt(strip.getChildCount() - 1));
        Stubs.advance(3000, 1000);
        assertEquals("the faded-in strip stays still", newest, label(strip.getChildAt(strip.getChildCount() - 1)));
        touch(MotionEvent.ACTION_DOWN, mid, h - 40);
        touch(MotionEvent.ACTION_MOVE, mid, h - 10); // a downward drag at the bottom hides it
        touch(MotionEvent.ACTION_UP, mid, h - 10);
        assertEquals(View.INVISIBLE, view(R.id.rewindPicsLayout).getVisibility());

        touch(MotionEvent.ACTION_DOWN, mid, h - 10);
        touch(MotionEvent.ACTION_MOVE, mid, h - 30); // an upward drag at the bottom opens the strip
        touch(MotionEvent.ACTION_UP, mid, h - 30);
        assertEquals(View.VISIBLE, view(R.id.rewindPicsLayout).getVisibility());
        assertTrue("pictures shown", Stubs.runUntil(() -> strip.getChildCount() > 2
                && ((ImageView) strip.getChildAt(1).findViewById(R.id.picture)).getDrawable() != null, 10000));

        String firstBefore = label(strip.getChildAt(0));
        // A down at (5,5) stops the strip's own scrolling; the negative scrollBy then moves it
        // back toward older pictures.
        MotionEvent hold = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        strip.dispatchTouchEvent(hold); // a finger on the strip stops its own scrolling
        strip.scrollBy(-(int) px(300), 0);
        Stubs.settle(3000);
        String firstAfter = label(strip.getChildAt(0));
        // Labels in "HH : MM : SS" form compare as strings in time order within a day. When the
        // first label is just after midnight, an older one can read "23 : …", so then any change
        // is accepted.
        assertTrue("older pictures after scrolling back: " + firstBefore + " -> " + firstAfter,
                firstAfter.compareTo(firstBefore) < 0 || firstBefore.startsWith("00 : 0") && !firstAfter.equals(firstBefore));

        // The middle picture is tapped, and the engine's visible time, formatted like the label,
        // must equal it.
        View picture = strip.getChildAt(strip.getChildCount() / 2);
        String at = label(picture);
        picture.performClick();
        long v = PriletraDecoder.GetVisibleTime();
        assertFalse(ShadowPriletraDecoder.isLive());
        assertEquals(at, String.format("%02d : %02d : %02d", Time.GetHour64(v), Time.GetMinute64(v), Time.GetSecond64(v)));
        firstFrameHidesThePreview();
    }

    /** The preview picture stays over the video until the decoder's first frame after the tune. */
    private static void firstFrameHidesThePreview() {
        // After the tune no frame comes, so the preview must still be shown.
        Stubs.settle(3000);
        assertEquals(View.VISIBLE, view(R.id.rewindImage).getVisibility());
        main().videoIsPlaying(); // as the decoder calls it; the engine stand-in delivers no frames
        assertEquals(View.GONE, view(R.id.rewindImage).getVisibility());
    }

    private static String label(View picture) {
        return ((TextView) picture.findViewById(R.id.picsTime)).getText().toString();
    }

    /**
     * Opens the dialog from the drawer, sets the date and time pickers from when, confirms, and
     * waits for the jump.
     */
    private static AlertDialog goToTime(Calendar when) {
        drawerRow(R.id.go_to_time).performClick();
        Stubs.settle(2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker date = find(dialog.getWindow().getDecorView(), DatePicker.class);
        TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        time.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(when.get(Calendar.MINUTE));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stubs.settle(5000);
        return dialog;
    }

    /**
     * Depth-first search that returns the first view of the type in child order, or null if there
     * is none.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void goToTimeJumpsToThePickedMomentAndLoadsThatDay() {
        start();
        // Only the hour and minute are set, since the check below compares down to minutes.
        Calendar yesterdayNoon = Calendar.getInstance();
        yesterdayNoon.add(Calendar.DAY_OF_MONTH, -1);
        yesterdayNoon.set(Calendar.HOUR_OF_DAY, 12);
        yesterdayNoon.set(Calendar.MINUTE, 0);
        // Cleared so that the guide calls checked below come only from the jump.
        server.clearCalls();
        sleep(2100); // the user's pause: a channel's guide is not asked for again within 2 s

        goToTime(yesterdayNoon);

        assertFalse(ShadowPriletraDecoder.isLive());
        long v = PriletraDecoder.GetVisibleTime();
        // Calendar months start at 0, hence the +1; Time.GetMonth64 is compared as a 1-based
        // month.
        assertEquals(String.format("%04d-%02d-%02d 12:00", yesterdayNoon.get(Calendar.YEAR),
                        yesterdayNoon.get(Calendar.MONTH) + 1, yesterdayNoon.get(Calendar.DAY_OF_MONTH)),
                String.format("%04d-%02d-%02d %02d:%02d", Time.GetYear64(v), Time.GetMonth64(v), Time.GetDay64(v),
                        Time.GetHour64(v), Time.GetMinute64(v)));
        // The picked day in yyyyMMdd form, matched against the start of each guide request's sdt.
        String day = String.format("%04d%02d%02d", yesterdayNoon.get(Calendar.YEAR),
                yesterdayNoon.get(Calendar.MONTH) + 1, yesterdayNoon.get(Calendar.DAY_OF_MONTH));
        assertNotNull("that day's guide asked for: " + server.calls("epg"), server.calls("epg").stream()
                .filter(c -> c.params.get("sdt").startsWith(day)).findFirst().orElse(null));
    }

    @Test
    public void goToTimeNotInThePastPlaysLive() {
        start();
        click(R.id.pauseButton);
        assertFalse(ShadowPriletraDecoder.isLive());

        Calendar later = Calendar.getInstance();
        // A time two minutes ahead is not in the past, so even from pause the jump must play live.
        later.add(Calendar.MINUTE, 2);
        goToTime(later);

        assertTrue("a time at or after now plays live", ShadowPriletraDecoder.isLive());
    }
}
