/*
 * Runs a dedicated thread that feeds PES data from the static PriletraDecoder buffers into an
 * Android MediaCodec video decoder and presents the decoded frames. The constructor starts the
 * thread at once, and it loops until NotifyExit. The loop creates the codec once PES data is ready
 * and the surface is valid, and tears it down through StopDecoder when a new stream is flagged and
 * the codec lacks adaptive playback. Each pass queues at most one input buffer and handles at most
 * one output result, whose timing NewVideoPTS decides inside DisplayFrame. Frames go straight to
 * the surface, or in soft-render mode are converted into an RGB_565 bitmap and drawn on a canvas.
 */
package com.priletra.android.player;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class PriletraVideoDecoder{
    
    /**
     * Presentation time and wall-clock milliseconds of the last frame DisplayFrame accepted;
     * runVideoThread sets both together right after a frame is shown.
     */
    private long ptsReadTime;
    private long ptsTime;
    
    /**
     * Extrapolates from the last shown frame by adding 90000 per whole second of wall time since
     * then, and the integer division drops partial seconds. For example, 2500 ms after a frame
     * with ptsTime 1,000,000 the result is 1,000,000 + 2*90000 = 1,180,000.
     */
    public long getPtsTime(){
        long delta =  System.currentTimeMillis() - ptsReadTime;
        delta /= 1000;
        return ptsTime + 90000*delta;
    }
    /**
     * Mime types passed to MediaCodec; CreateDecoder picks MPEG2 when
     * PriletraDecoder.GetVideoDecoder() returns 1 and AVC otherwise.
     */
    interface MIME_TYPE {
        String MPEG2 = "video/mpeg2";
        String AVC = "video/avc";
    }
    
    /**
     * mSoftVideo requests the named software H.264 codec; mSoftRender configures the codec without
     * a surface so DisplayFrame converts and draws frames itself.
     */
    private boolean mSoftVideo = false;
    private boolean mSoftRender = false;

    private Surface mSurface = null;
    private PriletraDecoder mDecoder = null;

    /**
     * mPause and mExitRequest are set through the public methods and polled by the decoder loop,
     * and mPaused is the loop's acknowledgement that IsPaused reports. mSendUpDown lets NotifyVBC
     * fire once per size difference and is re-armed on codec creation and on output format change.
     */
    private volatile boolean mPause = false;
    private volatile boolean mPaused = false;
    private volatile boolean mSendUpDown = true;
    private volatile boolean mExitRequest = false;
    /**
     * Set by CreateDecoder when the codec supports adaptive playback; the loop then keeps that
     * codec running across a new-video flag instead of restarting it.
     */
    private boolean hasAdaptivePlayback;

    /**
     * Codec state shared by CreateDecoder, DisplayFrame and the loop; StopDecoder nulls these
     * references so the next pass rebuilds them.
     */
    MediaFormat mFormat = null;
    MediaCodec mVDecoder = null;
    MediaCodecInfo codecInfo = null;
    MediaCodecInfo.CodecCapabilities capabilities;
    ByteBuffer[] mDecIn = null;
    ByteBuffer[] mDecOut = null;
    String mMimeType = null;
    Bitmap mBitmap = null;
    byte[] mbbIn = null;
    byte[] mbbOut = null;
    /**
     * Size the codec was configured with; the height is half of what GetVideoHeight() reports.
     */
    int mWidth = 0;
    int mHeight = 0;

    /**
     * The decoder thread starts before the constructor returns and is not kept; it ends only after
     * NotifyExit.
     */
    PriletraVideoDecoder(PriletraDecoder dec, Surface sf, boolean bSoftVideo, boolean bSoftRender) {
        mDecoder = dec;
        mSurface = sf;
        mSoftVideo = bSoftVideo;
        mSoftRender = bSoftRender;

        initDefaultResolution();
        Thread th = new Thread() {
            @Override
            public void run() {
                runVideoThread();
            }
        };
        th.start();
    }

    public boolean GetVideoSoft() {
        return mSoftVideo;
    }

    public boolean GetRenderSoft() {
        return mSoftRender;
    }

    /**
     * Only requests a pause; the loop sets mPaused at the top of its next pass and then sleeps in
     * 10 ms steps without touching the codec.
     */
    public void PauseThread() {
        mPause = true;
    }

    public void ResumeThread() {
        mPause = false;
    }

    /**
     * The loop checks this flag at the top of each pass and inside the frame wait, then returns.
     */
    public void NotifyExit() {
        mExitRequest = true;
    }

    public boolean IsPaused() {
        return mPaused;
    }

    /**
     * Releases the codec and drops the buffers, bitmap, output format and cached capabilities, so
     * CreateDecoder and hasAdaptivePlayback query a fresh codec afterwards. The loop calls it when
     * a new stream is flagged on a codec without adaptive playback.
     */
    public void StopDecoder() {
        if (mDecIn != null) {
            mDecIn = null;
        }
        if (mDecOut != null) {
            mDecOut = null;
        }
        if (mVDecoder != null) {
            mVDecoder.stop();
            mVDecoder.release();
            mVDecoder = null;
        }
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mbbIn = null;
        mbbOut = null;
        mFormat = null;
        mMimeType = null;
        codecInfo = null;
        capabilities = null;
    }

    /**
     * Configures the codec from the stream's mime type, size and codec-specific data, choosing
     * surface or buffer output by mSoftRender.
     */
    private void CreateDecoder() throws IOException {
        if (mSurface == null) {
            Log.i("[QVP]", "Surface is invalid");
            return;
        }

        if (!mSurface.isValid()) {
            Log.i("[QVP]", "Surface is not valid yet");
            return;
        }

        if (mVDecoder != null) {
            Log.i("[QVP]", "Video decoder already exists, skipping initialization of new one");
            return;
        }

        mMimeType = MIME_TYPE.AVC;
        if (PriletraDecoder.GetVideoDecoder() == 1) {
            mMimeType = MIME_TYPE.MPEG2;
        }

        // The software decoder named here takes H.264 only; other streams get a decoder for their type.
        if (mSoftVideo && MIME_TYPE.AVC.equals(mMimeType)) {
            String dec = "OMX.google.h264.decoder";
            Helper.log(dec);
            mVDecoder = MediaCodec.createByCodecName(dec);
        } else {
            mVDecoder = MediaCodec.createDecoderByType(mMimeType);
        }

        // The configured height is half the reported one, so 1080 is configured as 540;
        // runVideoThread halves it the same way, so the two compare equal while nothing changes.
        mWidth = PriletraDecoder.GetVideoWidth();
        mHeight = PriletraDecoder.GetVideoHeight() / 2;

        // The codec-specific data goes into csd-0 and csd-1 so the codec is configured before any
        // PES is queued.
        byte[] csd0 = PriletraDecoder.GetCSD0();
        byte[] csd1 = PriletraDecoder.GetCSD1();
        ByteBuffer csdData0 = ByteBuffer.wrap(csd0);
        ByteBuffer csdData1 = ByteBuffer.wrap(csd1);

        MediaFormat format = MediaFormat.createVideoFormat(mMimeType, mWidth, mHeight);
        // hasAdaptivePlayback needs mMimeType and mVDecoder set above, and as a side effect fills
        // resolution for setMaxResolution.
        if (hasAdaptivePlayback()) {
            hasAdaptivePlayback = true;
            Helper.log(mMimeType + " video codec has adaptive playback");
            setMaxResolution(format);
        }
        format.setByteBuffer("csd-0", csdData0);
        format.setByteBuffer("csd-1", csdData1);
        // Requests input buffers of 512*1024 = 524,288 bytes; larger PES units are cut down in
        // runVideoThread.
        format.setInteger("max-input-size", 512 * 1024);

        // Without a surface the codec leaves decoded frames in its output ByteBuffers for
        // DisplayFrame to convert and draw; with one, releaseOutputBuffer with true renders them.
        if (mSoftRender) {
            mVDecoder.configure(format, null, null, 0);
        } else {
            mVDecoder.configure(format, mSurface, null, 0);
        }
        mVDecoder.start();
        mDecIn = mVDecoder.getInputBuffers();
        mDecOut = mVDecoder.getOutputBuffers();
        // Clearing the flag after setup keeps the loop from tearing down the codec it just made.
        PriletraDecoder.ClearNewVideoFlag();
        mSendUpDown = true;
        Log.i("[QVP]", "Video decoder created: " + mWidth + "x" + mHeight);
    }

    interface DefaultResolution {
        int w = 1920;
        int h = 1080;
    }
    private Point defaultResolution;
    private Point resolution;

    private void initDefaultResolution(){
        Resources res = Resources.getSystem();
        if (res != null) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            if (metrics != null) {
                defaultResolution = new Point(metrics.widthPixels, metrics.heightPixels);
            }
        }

        // The max-resolution fallbacks use 1920x1080 as assigned here.
        defaultResolution = new Point(DefaultResolution.w, DefaultResolution.h);
    }

    /**
     * Queries and caches codecInfo and capabilities for mMimeType. When adaptive playback is
     * supported it also fills resolution, from the default below API 21, where VideoCapabilities
     * is not available, and from getResolution otherwise.
     */
    private boolean hasAdaptivePlayback() {
        boolean adaptive = false;
        if (mMimeType != null) {
            if (codecInfo == null) codecInfo = mVDecoder.getCodecInfo();
            if (codecInfo != null) {
                if (capabilities == null) capabilities = codecInfo.getCapabilitiesForType(mMimeType);
                if (capabilities != null) {
                    adaptive = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
                    if (adaptive) {
                        if (Build.VERSION.SDK_INT < 21) {
                            resolution = defaultResolution;
                        } else {
                            getResolution();
                        }
                    }
                }
            }
        }
        return adaptive;
    }

    /**
     * Uses the upper bounds of the codec's supported width and height ranges, falling back to the
     * default for a null range or a zero bound. For example, widths 64..4096 and heights 64..2304
     * give a resolution of 4096x2304.
     */
    @SuppressLint("NewApi")
    private void getResolution(){
        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
        if(videoCapabilities == null) {
            resolution = defaultResolution;
            return;
        }
        Range<Integer> wLimit = videoCapabilities.getSupportedWidths();
        int w = wLimit == null ? defaultResolution.x : wLimit.getUpper();
        if(w == 0) w = defaultResolution.x;
        Range<Integer> hLimit = videoCapabilities.getSupportedHeights();
        int h = hLimit == null ? defaultResolution.y : hLimit.getUpper();
        if(h == 0) h = defaultResolution.y;
        resolution = new Point(w, h);
    }

    /**
     * KEY_MAX_WIDTH and KEY_MAX_HEIGHT let an adaptive codec take streams up to that size without
     * reconfiguring. If resolution is still unset it falls back to the default, then to 1920x1080.
     */
    private void setMaxResolution(MediaFormat format) {
        if(format == null) return;
        if(resolution == null) resolution = defaultResolution;
        if(resolution == null) resolution = new Point(DefaultResolution.w, DefaultResolution.h);
        Helper.log("Setting max resolution: " + resolution.x +" : " + resolution.y);
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, resolution.x);
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, resolution.y);
    }

    /**
     * Returns false only for QAVS_WAIT, leaving the buffer with the caller; for QAVS_PLAY and
     * QAVS_SKIP it hands nIndex back to the codec.
     */
    private boolean DisplayFrame(MediaCodec.BufferInfo info, int nIndex) {
        boolean bSuccess = true;
        // QAVS_WAIT means not yet due: return false so the caller retries the same buffer.
        // QAVS_PLAY means show the frame, and QAVS_SKIP means drop it without rendering.
        int nRetVal = mDecoder.NewVideoPTS(info.presentationTimeUs);
        if (nRetVal == PriletraDecoder.QAVS_WAIT) {
            bSuccess = false;
        } else if (nRetVal == PriletraDecoder.QAVS_PLAY) {
            // With no output format yet the buffer layout is unknown, so the frame is dropped but
            // reported as taken.
            if (mSoftRender && mFormat == null) {
                mVDecoder.releaseOutputBuffer(nIndex, false);
                return true;
            }

            ByteBuffer bb = mDecOut[nIndex];

            if (mSoftRender) {
                int alignedw = mFormat.getInteger("width");
                int alignedh = mFormat.getInteger("height");
                if (mBitmap == null || mBitmap.getWidth() != alignedw || mBitmap.getHeight() != alignedh) {
                    // RGB_565 takes 2 bytes per pixel, so each buffer is width*height*2. For
                    // example, 1920x1088 gives 4,177,920 bytes. The bitmap and buffers are made
                    // anew when the output size changes and reused until StopDecoder clears them.
                    mBitmap = Bitmap.createBitmap(alignedw, alignedh, Bitmap.Config.RGB_565);
                    mbbIn = new byte[alignedw * alignedh * 2];
                    mbbOut = new byte[alignedw * alignedh * 2];
                }

                // info.offset and info.size locate the frame inside the codec buffer; clear()
                // resets position and limit before the buffer goes back.
                bb.position(info.offset);
                bb.get(mbbIn, 0, info.size);
                bb.clear();

                // Convert takes the colour format, full size and crop edges from mFormat and
                // writes into mbbOut, which copyPixelsFromBuffer then loads into the RGB_565
                // bitmap.
                PriletraDecoder.Convert(mbbIn, mFormat.getInteger("color-format"),
                        mFormat.getInteger("width"), mFormat.getInteger("height"),
                        mFormat.getInteger("crop-left"), mFormat.getInteger("crop-top"),
                        mFormat.getInteger("crop-right"), mFormat.getInteger("crop-bottom"),
                        mbbOut);
                try {
                    Canvas c = mSurface.lockCanvas(null);
                    mBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mbbOut));
                    Rect rSrc = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                    // The whole bitmap is scaled to the canvas clip bounds.
                    RectF rDst = new RectF(c.getClipBounds());
                    c.drawBitmap(mBitmap, rSrc, rDst, null);
                    mSurface.unlockCanvasAndPost(c);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Surface.OutOfResourcesException e) {
                    e.printStackTrace();
                }
                mVDecoder.releaseOutputBuffer(nIndex, false);
            } else {
                // Passing true renders the buffer to the configured surface.
                mVDecoder.releaseOutputBuffer(nIndex, true);
            }
        } else if (nRetVal == PriletraDecoder.QAVS_SKIP) {
            mVDecoder.releaseOutputBuffer(nIndex, false);
        }

        return bSuccess;
    }

    /**
     * Each pass honours a pause, waits for PES data, creates the codec if needed, handles a
     * new-stream flag, reports a size change, then queues one input buffer and handles one output
     * result. Exceptions are caught per pass, so a failure does not end the thread.
     */
    private void runVideoThread() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (mExitRequest == false) {

            try {
                if (mPause) {
                    if (mPaused == false) {
                        Log.i("[QVP]", "Video decoder paused...");
                        mPaused = true;
                    }
                    Thread.sleep(10);
                    continue;
                }

                if (mPaused) {
                    Log.i("[QVP]", "Video decoder resumed...");
                    mPaused = false;
                }

                // While no PES is ready after playback has begun, the callback's goToLive runs on
                // every 20 ms poll until data returns.
                if (PriletraDecoder.PESReady(true) == false) {

                if (mDecoder.isVideoPlayed()) {
                    Helper.log("video pes is not ready");
                    PriletraDecoder.PriletraDecoderCallBack callBack = mDecoder.getDecoderCallBack();
                    if (callBack != null){
                        callBack.goToLive();
                        Helper.log("switched to high latency mode, because of PESReady is false");
                    }else Helper.log("can not switched to high latency mode, because callback object is null!!!!!");
                }
                Thread.sleep(20);
                    continue;
                }

                if (mVDecoder == null) {
                    try {
                        CreateDecoder();
                    } catch (Exception e) {
                        // A codec that could not be set up is released, so the next pass creates it anew.
                        if (mVDecoder != null) {
                            mVDecoder.release();
                            mVDecoder = null;
                        }
                        throw e;
                    }
                    // No codec after CreateDecoder means the surface was missing or not yet valid,
                    // so the pass retries after 5 ms.
                    if (mVDecoder == null) {
                        Thread.sleep(5);
                        continue;
                    }
                }

                // With adaptive playback the running codec takes the new stream; otherwise
                // StopDecoder clears it and the next pass builds a new one.
                if (PriletraDecoder.NewVideoFlag() == true) {

                    if(hasAdaptivePlayback)
                    {
                        Helper.log("Video changed, but Decoder supports AdaptivePlayback, so continuing playing without restart");
                        Log.i("[QVP]","Video changed, but Decoder supports AdaptivePlayback, so continuing playing without restart");
                    }else{
                        Helper.log("Video changed, decoder will restart...");
                        Log.i("[QVP]", "Video changed, decoder will restart...");
                        StopDecoder();
                        continue;
                    }
                }

                // Reports a difference from the configured size once per arming: NotifyVBC(1) when
                // the new width is larger, 0 otherwise. For example, configured 1280x360 and a
                // stream of 1920x540 send 1.
                int width = PriletraDecoder.GetVideoWidth();
                int height = PriletraDecoder.GetVideoHeight() / 2;
                if (width != mWidth || height != mHeight) {
                    if (mSendUpDown) {
                        mSendUpDown = false;
                        if (width > mWidth) {
                            mDecoder.NotifyVBC(1);
                        } else {
                            mDecoder.NotifyVBC(0);
                        }
                    }
                }

                // MediaCodec timeouts are in microseconds, so the input wait is 10 µs and the
                // output wait 5 µs, keeping the loop polling.
                int nIndex = mVDecoder.dequeueInputBuffer(10);
                if (nIndex >= 0) {
                    ByteBuffer buffer = mDecIn[nIndex];

                    int nPesSize = PriletraDecoder.GetPESDataSize(true);
                    long nPTS = PriletraDecoder.GetPESPTS(true);
                    if (nPesSize > 0) {
                        byte[] pesdata = PriletraDecoder.GetPESData(true);
                        int nCap = buffer.capacity();
                        // An oversized PES falls back to GetVideoNALSize(), and if that still does
                        // not fit it is cut to the buffer capacity. For example, a 600,000-byte
                        // PES with a NAL size of 300,000 and a 524,288-byte buffer queues 300,000
                        // bytes.
                        if (nPesSize > nCap) {
                            nPesSize = PriletraDecoder.GetVideoNALSize();
                        }
                        if (nPesSize > nCap) {
                            Log.i("[QVP]", "Video decoder failure - NAL size " + nPesSize + " is greater than buffer size " + nCap + " / Consider increasing buffer size");
                            Helper.log("Video decoder failure - NAL size " + nPesSize  + " is greater than buffer size "+nCap + " / Consider increasing buffer size");
                            nPesSize = nCap;
                        }

                        // queueInputBuffer reads nPesSize bytes from offset 0; compact() leaves
                        // those bytes in place because nothing remains past the limit.
                        buffer.rewind();
                        buffer.put(pesdata, 0, nPesSize);
                        buffer.limit(nPesSize);
                        try{
                            buffer.compact();
                        } catch(Exception e){

                        }
                    }
                    // PESUsed consumes only the bytes actually queued, so a cut-down PES is
                    // delivered over several passes.
                    mVDecoder.queueInputBuffer(nIndex, 0, nPesSize, nPTS, 0);
                    PriletraDecoder.PESUsed(true, nPesSize);

                    // advance only once the current PES data is fully consumed
                    if(PriletraDecoder.GetPESDataSize(true)==0)
                        PriletraDecoder.PESAdvance(true);
                }
                nIndex = mVDecoder.dequeueOutputBuffer(info, 5);
                switch (nIndex) {
                    // DisplayFrame indexes mDecOut, so the array is refreshed whenever the codec
                    // replaces its output buffers.
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.i("[QVP]", "Video decoder output buffers changed...");
                        mDecOut = mVDecoder.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    {
                        Log.i("[QVP]", "Video decoder output format...");
                        // mFormat supplies the colour format, size and crop that soft rendering
                        // needs, and re-arming mSendUpDown allows another size report.
                        mFormat = mVDecoder.getOutputFormat();
                        Log.i("[QVP]", mFormat.toString());
                        mVDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        mSendUpDown = true;
                    }
                    break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default: {
                        // The same output buffer is offered again every 5 ms until DisplayFrame
                        // accepts it or a pause or exit is requested, which gives it back to the
                        // codec unshown. A successful show records the PTS and wall time used by
                        // getPtsTime.
                        boolean bTaken = false;
                        while (mPause == false && mExitRequest == false) {
                            if (DisplayFrame(info, nIndex)) {
                                this.ptsTime = info.presentationTimeUs;
                                this.ptsReadTime = System.currentTimeMillis();
                                PriletraDecoder.UpdateVisiblePTS(info.presentationTimeUs);
                                bTaken = true;
                                break;
                            }
                            Thread.sleep(5);
                        }
                        if (!bTaken) {
                            mVDecoder.releaseOutputBuffer(nIndex, false);
                        }

                    }
                    break;
                }
            } catch (Exception e) {
                // to avoid crash of the application
                e.printStackTrace();
                // A codec in its error state throws on every call: it is released, so the next
                // pass creates a new one.
                if (e instanceof IllegalStateException && mVDecoder != null) {
                    mVDecoder.release();
                    mVDecoder = null;
                }
            }
        }
    }

}
