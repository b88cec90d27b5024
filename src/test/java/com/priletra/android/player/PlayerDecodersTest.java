/*
 * Robolectric tests that run PriletraDecoder's decode threads against Engine, a shadow of the
 * native engine, and against Robolectric's fake media codecs and audio track. Engine's static
 * fields describe the stream. play() resets them, builds a decoder and records the two threads it
 * starts. end() asks those threads to exit and asserts that each one stops within 3 s. until()
 * polls a condition for up to 3 s. device() runs before each test and resets codecs and the
 * engine's flag. allThreadsEnd() runs after each test, so a decoder left running is still checked
 * for a clean exit.
 */
package com.priletra.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.priletra.stubs.Stubs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The player library's decode threads on an engine that delivers PES data and on the device's codecs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerDecodersTest.Engine.class)
public class PlayerDecodersTest {

    /** The native engine with a stream: 16-byte PES packets 40 ms apart, 640x360 video. */
    @Implements(PriletraDecoder.class)
    public static class Engine {
        /**
         * These are volatile because the test thread writes them while the decode threads read
         * them. video and audio decide whether PESReady reports a packet, and mpeg2 selects
         * decoder code 1.
         */
        static volatile boolean video, audio, mpeg2;
        /**
         * videoLeft is the number of bytes left in the current video packet. PESUsed lowers it and
         * PESAdvance refills it to 16. Audio packets always report 16.
         */
        static volatile int audioType, sampleRate, videoLeft;
        /**
         * These count the packets advanced on each stream. They set each packet's PTS, and the
         * tests read them to see progress.
         */
        static final AtomicInteger videoPes = new AtomicInteger(), audioPes = new AtomicInteger();

        @Implementation protected static boolean PriletraOTTInitialized() { return true; }
        @Implementation protected static boolean PESReady(boolean v) { return v ? video : audio; }
        @Implementation protected static int GetPESDataSize(boolean v) { return v ? videoLeft : 16; }
        @Implementation protected static byte[] GetPESData(boolean v) { return new byte[16]; }
        /**
         * The PTS uses 90 kHz ticks: it starts at 90000 (1 s) and steps 3600 ticks (40 ms) per
         * packet, so video packet 2 gets 97200.
         */
        @Implementation protected static long GetPESPTS(boolean v) { return 90000 + 3600L * (v ? videoPes : audioPes).get(); }
        /**
         * Only video tracks partly used packets; used audio bytes change nothing.
         */
        @Implementation protected static void PESUsed(boolean v, long n) { if (v) videoLeft -= n; }
        /**
         * Advancing counts the packet, which moves the next PTS on by 3600. For video it also
         * restores a full 16 bytes.
         */
        @Implementation protected static void PESAdvance(boolean v) {
            if (v) videoLeft = 16;
            (v ? videoPes : audioPes).incrementAndGet();
        }
        /**
         * The player reads 1 as MPEG-2, as softwareDecodingOfMpeg2TakesAnMpeg2Decoder checks
         * through the chosen format's MIME type.
         */
        @Implementation protected static int GetVideoDecoder() { return mpeg2 ? 1 : 0; }
        @Implementation protected static int GetVideoWidth() { return 640; }
        @Implementation protected static int GetVideoHeight() { return 720; }
        @Implementation protected static byte[] GetCSD0() { return new byte[]{0, 0, 0, 1}; }
        @Implementation protected static byte[] GetCSD1() { return new byte[]{0, 0, 0, 1}; }
        @Implementation protected static int GetAudioType() { return audioType; }
        @Implementation protected static int GetAudioSampleRate() { return sampleRate; }
        @Implementation protected static int GetAudioStereo() { return 1; }
    }

    /**
     * Every callback is empty; the tests watch the decoder's fields and Engine's counters instead.
     */
    private static final PriletraDecoder.PriletraDecoderCallBack CALLBACK = new PriletraDecoder.PriletraDecoderCallBack() {
        public void goToLive() {}
        public void channelSwitched(boolean videoPlayed) {}
        public void onVideoBitrate(int videoBitrate) {}
        public void videoIsPlaying() {}
    };

    /**
     * These are the threads started by the current decoder, and end() joins them.
     */
    private final List<Thread> threads = new ArrayList<>();
    private PriletraDecoder decoder;
    private Surface surface;

    @Before
    public void device() {
        Engine.mpeg2 = false;
        Stubs.registerCodecs();
        // Clears Helper's static mediaCodecs field so that state from an earlier test does not
        // carry over.
        ReflectionHelpers.setStaticField(Helper.class, "mediaCodecs", null);
    }

    @After
    public void allThreadsEnd() throws InterruptedException {
        if (decoder != null) end();
        // Turns off the failing audio track that audioGoesOnAtTheDecoderRateWithoutTrackOrDecoder
        // switches on, so later tests get working tracks.
        ShadowAudioTrack.enableIllegalStateOnPlay(false);
    }

    /** A player on this stream: video and/or audio (0 none, 2 AAC, 3 AC3) at the engine's sample rate. */
    private PriletraDecoder play(boolean withVideo, int audioType, int sampleRate, boolean softVideo) throws InterruptedException {
        // Ending the previous decoder first lets a single test call play several times.
        if (decoder != null) end();
        Engine.video = withVideo;
        Engine.audio = audioType != 0;
        Engine.audioType = audioType;
        Engine.sampleRate = sampleRate;
        Engine.videoLeft = 16;
        Engine.videoPes.set(0);
        Engine.audioPes.set(0);
        // The stream and the configuration counter are reset before the constructor starts threads
        // that read them.
        configured.set(0);
        // A snapshot of the live threads, so the decoder's new threads can be told apart from
        // them.
        List<Thread> before = new ArrayList<>(Thread.getAllStackTraces().keySet());
        surface = new Surface(new SurfaceTexture(0));
        decoder = new PriletraDecoder(CALLBACK, surface, softVideo, false, false);
        threads.clear();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // A thread counts as the decoder's when it is new and its class lies in Helper's
            // package.
            if (!before.contains(t) && t.getClass().getName().startsWith(Helper.class.getPackage().getName())) threads.add(t);
        }
        // The constructor must have started exactly two threads.
        assertEquals(2, threads.size());
        return decoder;
    }

    /** Exit requested: each decode thread ends. */
    private void end() throws InterruptedException {
        // Exit is requested first, and each thread gets up to 3 s to finish. Only after that are
        // the decoders stopped and the surface released.
        decoder.TerminateThreads();
        for (Thread t : threads) {
            t.join(3000);
            assertFalse(t.getClass().getName() + " still runs after exit", t.isAlive());
        }
        decoder.StopDecoders();
        decoder = null;
        surface.release();
    }

    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and returns false after 3 s, so assertTrue(until(...)) fails rather
        // than hangs.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    @Test
    public void eachThreadEndsOnExitWhileItsFrameWaits() throws InterruptedException {
        // video alone: with no audio clock its first frame waits
        PriletraDecoder d = play(true, 0, 48000, false);
        // A non-zero first PTS shows a video frame was taken in, so end() then runs while that
        // frame waits.
        assertTrue(until(() -> d.m_nFirstVideoPTS != 0));
        end();
        // audio alone: its samples wait for the first video frame
        PriletraDecoder a = play(false, 2, 48000, false);
        // A track exists and at least two audio packets have been advanced. The short sleep lets
        // the thread reach its wait before exit is requested.
        assertTrue(until(() -> a.aDecoder.mAtrack != null && Engine.audioPes.get() >= 2));
        Thread.sleep(50);
        end();
    }

    @Test
    public void audioGoesOnAtTheDecoderRateWithoutTrackOrDecoder() throws InterruptedException {
        // the engine knows no sample rate: the track takes the rate the decoder was made with
        PriletraDecoder d = play(false, 2, 0, false);
        assertTrue(until(() -> d.aDecoder.mAtrack != null));
        // The engine reports a sample rate of 0, so the track uses 48000, the rate the decoder was
        // made with.
        assertEquals(48000, d.aDecoder.mAtrack.getSampleRate());
        // a track that cannot play: audio is still decoded and the clock runs, without sound
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        play(true, 2, 48000, false);
        // Twenty audio packets means 800 ms of stream at 40 ms each have gone through, even though
        // the track cannot play.
        assertTrue(until(() -> Engine.audioPes.get() >= 20));
        // AC3, which no decoder here takes: its packets are passed over
        play(false, 3, 48000, false);
        // Three packets advanced means the AC3 packets are passed over rather than blocking the
        // thread.
        assertTrue(until(() -> Engine.audioPes.get() >= 3));
    }

    /**
     * Counts the onConfigured calls of every codec instance since play reset it. codec() uses it
     * to recognise the first instance.
     */
    private static final AtomicInteger configured = new AtomicInteger();

    /** A device's decoder that takes only its type; its first instance may fail to configure, or break down at once. */
    private static ShadowMediaCodec.CodecConfig codec(String mime, boolean firstFailsConfigure, boolean firstBreaks) {
        // The first two arguments are the fake codec's input and output buffer sizes.
        return new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // The count is exactly 1 only while the first configured instance is alive, so a
                // second instance processes normally.
                if (firstBreaks && configured.get() == 1) throw new IllegalStateException("codec error");
                // The fake codec copies its input straight to its output.
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // && binds tighter than ||, so this throws for the first configuration when
                // firstFailsConfigure is set, or for any format of another MIME type. The count
                // rises on every call, mismatched ones included.
                if (configured.incrementAndGet() == 1 && firstFailsConfigure || !mime.equals(format.getString(MediaFormat.KEY_MIME))) {
                    throw new IllegalArgumentException("cannot configure " + format);
                }
            }
        });
    }

    @Test
    public void softwareDecodingOfMpeg2TakesAnMpeg2Decoder() throws InterruptedException {
        // a device with an MPEG-2 decoder too (listed first: each codec here reports the first one's info)
        MediaFormat mpeg2 = new MediaFormat();
        mpeg2.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_MPEG2);
        // The list is cleared so the MPEG-2 decoder is registered before the stub codecs added
        // next.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.stub.mpeg2.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mpeg2)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        Stubs.registerCodecs();
        ShadowMediaCodec.addDecoder("OMX.google.h264.decoder", codec(MediaFormat.MIMETYPE_VIDEO_AVC, false, false));
        Engine.mpeg2 = true;
        // The last argument turns software video decoding on.
        PriletraDecoder d = play(true, 0, 48000, true);
        assertTrue(until(() -> d.m_nFirstVideoPTS != 0));
        assertEquals(MediaFormat.MIMETYPE_VIDEO_MPEG2, d.vDecoder.mFormat.getString(MediaFormat.KEY_MIME));
    }

    @Test
    public void videoCodecIsMadeAgainAfterAFailure() throws InterruptedException {
        // the first codec fails to configure
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec(MediaFormat.MIMETYPE_VIDEO_AVC, true, false));
        PriletraDecoder c = play(true, 0, 48000, false);
        assertTrue(until(() -> c.m_nFirstVideoPTS != 0));
        // The first instance failed to configure and the second one succeeded, giving two
        // configurations.
        assertEquals(2, configured.get());
        // the first codec breaks down on its first packet
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec(MediaFormat.MIMETYPE_VIDEO_AVC, false, true));
        PriletraDecoder b = play(true, 0, 48000, false);
        // The first instance throws on its first packet, so the test waits for a second
        // configuration and a decoded first frame.
        assertTrue(until(() -> configured.get() >= 2 && b.m_nFirstVideoPTS != 0));
    }
}
