/*
 * Checks the stand-ins of stubs/ themselves: the middleware stand-in's answers, the engine
 * shadow's time keeping and log, the logcat stand-in and the device toast.
 */
package com.priletra.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priletra.android.player.PriletraDecoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class StandInsTest {

    private static JSONObject call(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    @Test
    public void middlewareKeepsSessionsUsersAndFavourites() throws Exception {
        MiddlewareServer server = Stubs.prepare();
        String mw = server.middlewareUrl();
        String sid = call(mw + "?m=son", "device_type=Android").getString("data");
        assertEquals(0, call(mw + "?m=ssp&sid=" + sid + "&lang=2&maxq=3", "").getInt("code"));
        assertEquals(Integer.valueOf(2), server.session(sid).lang);
        assertEquals("City One", call(mw + "?m=chlist&sid=" + sid, "").getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(3, call(mw + "?m=chlist&sid=" + sid, "").getJSONArray("data").length());
        assertEquals(105, call(mw + "?m=kin&sid=" + sid, "key=unknown").getInt("code"));
        assertTrue(call(mw + "?m=uin&sid=" + sid, "un=demo&pwd=" + MiddlewareServer.md5("wrong")).getInt("code") != 0);
        String key = call(mw + "?m=uin&sid=" + sid, "un=demo&pwd=" + MiddlewareServer.md5("demo123")).getString("data");
        assertEquals(key, server.credentialsKey("demo"));
        assertEquals(6, call(mw + "?m=chlist&sid=" + sid, "").getJSONArray("data").length());
        call(mw + "?m=sfav&sid=" + sid + "&list=2:5", "");
        assertEquals(java.util.Arrays.asList(2, 5), server.favourites("demo"));
        call(mw + "?m=soff&sid=" + sid, "");
        assertTrue(call(mw + "?m=ska&sid=" + sid, "").getInt("code") != 0);
    }

    @Test
    public void engineKeepsTimeShiftAndLogsForLogcat() throws Exception {
        PriletraDecoder.StartPriletraOTT();
        assertTrue(PriletraDecoder.PriletraOTTInitialized());
        PriletraDecoder.OptionsAddServer("127.0.0.2");
        long hourAgo = ShadowPriletraDecoder.pack(System.currentTimeMillis() - 3_600_000L);
        PriletraDecoder.TuneToChannel(5001, hourAgo, "", 0);
        assertEquals(2, PriletraDecoder.GetReceiverMode());
        long t = PriletraDecoder.GetVisibleTime();
        assertTrue(t >= hourAgo && ShadowPriletraDecoder.unpack(t) - ShadowPriletraDecoder.unpack(hourAgo) < 5000);
        PriletraDecoder.SwitchToFFX(32);
        Thread.sleep(1100);
        assertTrue(ShadowPriletraDecoder.unpack(PriletraDecoder.GetVisibleTime()) - ShadowPriletraDecoder.unpack(hourAgo) >= 30_000);
        assertFalse(PriletraDecoder.PESReady(true));

        Process p = new ProcessBuilder("logcat", "-d", "-v", "time").start();
        String log = new BufferedReader(new InputStreamReader(p.getInputStream())).lines()
                .reduce("", (a, b) -> a + b + "\n");
        assertTrue(log, log.contains("I/PriletraOTTJNI(" + android.os.Process.myPid() + "): SwitchToFFX 32"));
        new ProcessBuilder("logcat", "-c").start().waitFor();
        p = new ProcessBuilder("logcat", "-d", "-v", "time").start();
        assertEquals(-1, p.getInputStream().read());
    }

    @Test
    public void textToastHasAViewShownWhileItShows() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Toast toast = Toast.makeText(a, "press again", Toast.LENGTH_SHORT);
        assertNotNull(toast.getView());
        assertEquals("press again", ((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).getText().toString());
        assertFalse(toast.getView().isShown());
        toast.show();
        ShadowLooper.idleMainLooper();
        assertTrue(toast.getView().isShown());
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(2100));
        assertFalse(toast.getView().isShown());
        toast.show();
        toast.cancel();
        assertFalse(toast.getView().isShown());
    }
}
