/*
 * Stand-in for the native player engine libPriletraPlayer, whose static natives
 * com.priletra.android.player.PriletraDecoder declares (a network client and renderer that is not
 * rebuilt here). A Robolectric shadow, listed under shadows= in src/test/resources/robolectric.properties.
 * It keeps what the calls set and read and reports the visible time as a packed time (live: now;
 * time shift: from the tuned moment, moving with play and speed). It delivers no media: PESReady
 * is false. What it is told it logs under the tag PriletraOTTJNI and appends in `logcat -v time`
 * format to the file that stubs/bin/logcat prints. Natives without an @Implementation return
 * 0/false/null.
 */
package com.priletra.stubs;

import android.util.Log;

import com.priletra.android.player.PriletraDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(PriletraDecoder.class)
public class ShadowPriletraDecoder {

    public static final String TAG = "PriletraOTTJNI";

    /** The file stubs/bin/logcat serves; relative to the working directory (the project root). */
    public static final String LOG_FILE = System.getProperty("priletra.logcat.file", "target/engine-logcat.txt");

    public static final int RECEIVER_NONE = 0, RECEIVER_LIVE = 1, RECEIVER_TIMESHIFT = 2;

    private static boolean started;
    private static final List<String> servers = new ArrayList<>();
    private static long maxBitrate;
    private static boolean multiPipe = true;
    private static final Map<String, Object> fcc = new LinkedHashMap<>();

    private static int tunedStream = -1;
    /** Position model: at wall-clock anchorWall the position was anchorPos (epoch ms), moving at speed. */
    private static boolean live;
    private static long anchorPos;
    private static long anchorWall;
    private static long speed; // 0 paused, 1 play, >1 fast forward, <0 fast backward
    private static int playbackStatus;
    private static int closedConnects;

    @Resetter
    public static synchronized void reset() {
        started = false;
        servers.clear();
        maxBitrate = 0;
        multiPipe = true;
        fcc.clear();
        tunedStream = -1;
        live = false;
        anchorPos = 0;
        anchorWall = 0;
        speed = 0;
        playbackStatus = 0;
        closedConnects = 0;
    }

    // ------------------------------------------------------------------ log

    private static void log(String msg) {
        Log.i(TAG, msg);
        int pid = android.os.Process.myPid();
        String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " I/" + TAG + "(" + pid + "): " + msg + "\n";
        File f = new File(LOG_FILE);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (Writer w = new FileWriter(f, true)) {
            w.write(line);
        } catch (IOException ignored) {
            // the log file is a convenience for the log viewer; the engine goes on without it
        }
    }

    // ------------------------------------------------------------------ time

    private static long now() {
        return System.currentTimeMillis();
    }

    /** Current position in epoch ms; a time shift that catches up with now becomes live. */
    private static long position() {
        if (live) return now();
        long pos = anchorPos + (now() - anchorWall) * speed;
        if (pos >= now() && tunedStream >= 0) {
            live = true;
            speed = 1;
            playbackStatus = PriletraDecoder.QAPID_LIVEREACHED;
            log("Live reached on stream " + tunedStream);
            return now();
        }
        return pos;
    }

    private static void reanchor(long newSpeed) {
        long pos = position();
        if (!live || newSpeed != 1) {
            live = false;
            anchorPos = pos;
            anchorWall = now();
        }
        speed = newSpeed;
    }

    /**
     * Packed time in the device's zone, as MHelper.GetTime64Date packs it: UTC plus the config's
     * ms shift, which the stand-in middleware sets to this zone (MiddlewareServer.zoneHours).
     */
    static long pack(long epochMs) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(epochMs);
        long t = c.get(Calendar.YEAR);
        t = (t << 8) + c.get(Calendar.MONTH) + 1;
        t = (t << 8) + c.get(Calendar.DAY_OF_MONTH);
        t = (t << 8) + c.get(Calendar.HOUR_OF_DAY);
        t = (t << 8) + c.get(Calendar.MINUTE);
        t = (t << 8) + c.get(Calendar.SECOND);
        return t << 8;
    }

    static long unpack(long t) {
        GregorianCalendar c = new GregorianCalendar((int) (t >> 48), (int) ((t >> 40) & 0xff) - 1,
                (int) ((t >> 32) & 0xff), (int) ((t >> 24) & 0xff), (int) ((t >> 16) & 0xff), (int) ((t >> 8) & 0xff));
        return c.getTimeInMillis();
    }

    // ------------------------------------------------------------------ engine

    @Implementation
    protected static synchronized void StartPriletraOTT() {
        started = true;
        log("StartPriletraOTT");
    }

    @Implementation
    protected static synchronized boolean PriletraOTTInitialized() {
        return started;
    }

    @Implementation
    protected static synchronized void StopPriletraOTT() {
        if (tunedStream >= 0) closedConnects += activeConnects();
        started = false;
        tunedStream = -1;
        live = false;
        speed = 0;
        log("StopPriletraOTT");
    }

    @Implementation
    protected static synchronized void TuneToChannel(int nBitrate, long nDVROffset, String addr, int nPort) {
        if (tunedStream >= 0) closedConnects += activeConnects();
        tunedStream = nBitrate;
        playbackStatus = PriletraDecoder.QAPID_DEFAULT;
        speed = 1;
        if (nDVROffset == 0) {
            live = true;
            log("TuneToChannel stream=" + nBitrate + " live addr=" + addr + ":" + nPort + " servers=" + servers);
        } else {
            live = false;
            anchorPos = unpack(nDVROffset);
            anchorWall = now();
            log("TuneToChannel stream=" + nBitrate + " timeshift=" + formatPacked(nDVROffset) + " servers=" + servers);
        }
    }

    @Implementation
    protected static void SetFCCAddr(String addr, int nPort) {
        log("SetFCCAddr " + addr + ":" + nPort);
    }

    @Implementation
    protected static synchronized void SwitchToPause() {
        reanchor(0);
        log("SwitchToPause at " + formatPacked(pack(anchorPos)));
    }

    @Implementation
    protected static synchronized void SwitchToPlay() {
        reanchor(1);
        log("SwitchToPlay");
    }

    @Implementation
    protected static synchronized void SwitchToFFX(long nSpeed) {
        reanchor(nSpeed);
        log("SwitchToFFX " + nSpeed);
    }

    @Implementation
    protected static synchronized void SwitchToFBX(long nSpeed) {
        reanchor(-nSpeed);
        log("SwitchToFBX " + nSpeed);
    }

    @Implementation
    protected static synchronized int GetPlaybackStatus() {
        position();
        return playbackStatus;
    }

    @Implementation
    protected static synchronized long GetVisibleTime() {
        if (tunedStream < 0) return 0;
        return pack(position());
    }

    @Implementation
    protected static synchronized void SetMaxBitrate(long nMaxBitrate) {
        maxBitrate = nMaxBitrate;
        log("SetMaxBitrate " + nMaxBitrate);
    }

    @Implementation
    protected static synchronized void OptionsAddServer(String server) {
        servers.add(server);
        log("OptionsAddServer " + server);
    }

    @Implementation
    protected static synchronized int OptionsClearServers() {
        int n = servers.size();
        servers.clear();
        log("OptionsClearServers");
        return n;
    }

    @Implementation
    protected static synchronized int GetReceiverMode() {
        if (tunedStream < 0) return RECEIVER_NONE;
        position();
        return live ? RECEIVER_LIVE : RECEIVER_TIMESHIFT;
    }

    private static int activeConnects() {
        return tunedStream < 0 ? 0 : multiPipe ? servers.size() : Math.min(1, servers.size());
    }

    @Implementation
    protected static synchronized int GetActiveConnects() {
        return activeConnects();
    }

    @Implementation
    protected static synchronized int GetClosedConnects() {
        return closedConnects;
    }

    @Implementation
    protected static void LowLatencyMode(boolean low_latency_mode) {
        log("LowLatencyMode " + low_latency_mode);
    }

    @Implementation
    protected static synchronized void MultiPipeMode(boolean multi_pipe) {
        multiPipe = multi_pipe;
        log("MultiPipeMode " + multi_pipe);
    }

    @Implementation
    protected static boolean PESReady(boolean video) {
        return false;
    }

    @Implementation
    protected static synchronized boolean IsPlaying() {
        return tunedStream >= 0 && speed != 0;
    }

    private static void fcc(String name, Object value) {
        synchronized (ShadowPriletraDecoder.class) {
            fcc.put(name, value);
        }
        log(name + " " + value);
    }

    @Implementation protected static void FCCPrebufPartSize(int v) { fcc("FCCPrebufPartSize", v); }
    @Implementation protected static void FCCDetectorPartSize(int v) { fcc("FCCDetectorPartSize", v); }
    @Implementation protected static void FCCRecbufSizeSeconds(double v) { fcc("FCCRecbufSizeSeconds", v); }
    @Implementation protected static void FCCFetchExtraPackets(int v) { fcc("FCCFetchExtraPackets", v); }
    @Implementation protected static void FCCShaperPeriodSecs(int v) { fcc("FCCShaperPeriodSecs", v); }
    @Implementation protected static void FCCRecoveryProcentage(int v) { fcc("FCCRecoveryProcentage", v); }
    @Implementation protected static void FCCLineBandwidthOverride(int v) { fcc("FCCLineBandwidthOverride", v); }
    @Implementation protected static void FCCVerbose(int v) { fcc("FCCVerbose", v); }
    @Implementation protected static void FCCDefaultChannelBitrate(int v) { fcc("FCCDefaultChannelBitrate", v); }
    @Implementation protected static void FCCDefaultChannelVBR(int v) { fcc("FCCDefaultChannelVBR", v); }
    @Implementation protected static void FCCNoSignalTimeLimit(int v) { fcc("FCCNoSignalTimeLimit", v); }
    @Implementation protected static void FCCFetchMultiplayer(double v) { fcc("FCCFetchMultiplayer", v); }
    @Implementation protected static void FCCCloseFetchIfNoLive(int v) { fcc("FCCCloseFetchIfNoLive", v); }
    @Implementation protected static void FCCMaxLiveWaitTime(int v) { fcc("FCCMaxLiveWaitTime", v); }

    // ------------------------------------------------------------------ for tests

    static String formatPacked(long t) {
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", t >> 48, (t >> 40) & 0xff, (t >> 32) & 0xff,
                (t >> 24) & 0xff, (t >> 16) & 0xff, (t >> 8) & 0xff);
    }

    public static synchronized boolean isStarted() { return started; }
    public static synchronized List<String> getServers() { return new ArrayList<>(servers); }
    public static synchronized Map<String, Object> getFcc() { return new LinkedHashMap<>(fcc); }
    /** The tuned stream id, -1 when nothing is tuned. */
    public static synchronized int getTunedStream() { return tunedStream; }
    public static synchronized boolean isLive() { position(); return live; }
    /** 0 paused, 1 playing, above 1 fast forward, below 0 fast backward. */
    public static synchronized long getSpeed() { return speed; }

    /** One line describing the engine's state, for the start's printout. */
    public static synchronized String describe() {
        if (!started) return "engine not started";
        if (tunedStream < 0) return "engine started, nothing tuned, servers " + servers;
        return "stream " + tunedStream + (live ? " live" : " time shift") + " at " + formatPacked(GetVisibleTime())
                + ", speed " + speed + ", servers " + servers + ", max bitrate " + maxBitrate
                + ", receiver mode " + GetReceiverMode() + ", active connections " + activeConnects();
    }
}
