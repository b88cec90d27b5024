/*
 * Wraps a native streaming library and coordinates one video decoder and one audio decoder against
 * a shared presentation clock. Playback commands such as live tune, timeshift tune, pause, play,
 * fast forward and fast back mostly use one order: stop the async checker, pause both decoder
 * threads and wait until they report paused, stop the decoders, reset the clock fields, call the
 * native switch, then resume the threads. While playing, each decoder asks NewVideoPTS or
 * NewAudioPTS per frame whether to wait, skip, resync or play. Audio anchors the clock (mSTC with
 * mTimeBase), and video frames are scheduled against that anchor. Clock values are in 90 kHz ticks
 * throughout.
 */
package com.priletra.android.player;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

/**
 * Main class of player, 
 * contains all implementation of video decoder, playback classes 
 *
 */
public class PriletraDecoder implements Runnable {

    //Asynchronous Director check interval and callback method call through a handler
    public static final int ASYNC_CHECKER_INTERVAL = 1000;
    public static final int ASYNC_THRESHOLD = 45000;
    /**
     * Created only in the constructor, and only if the static asyncMonitor flag is already true at
     * that moment.
     */
    private Handler asyncCheckerhandler;
    private boolean isAsyncCheckDisable;
    private boolean isAsyncCheckinProgress;
    /**
     * Static, so it is shared by every instance; setting it after an instance is built does not
     * give that instance a handler.
     */
    private static boolean asyncMonitor;

	
	protected PriletraVideoDecoder vDecoder = null;
	protected PriletraAudioDecoder aDecoder = null;
	
	
	/**
	 * These fields are volatile because they are written by the command methods and by the PTS
	 * checks, which can run on different threads, and each thread must see the other's writes.
	 * mVisiblePTS is the last accepted PTS, mSTC is the stream PTS used as the clock anchor, and
	 * mTimeBase is the wall time in ticks at which that anchor was taken.
	 */
	volatile long mVisiblePTS = 0L;
	volatile long mSTC = 0L;
	volatile boolean mFastMode = false;
	volatile long mTimeBase = 0L;
	
	//This is first video frame PTS for choosing proper output
	volatile long m_nFirstVideoPTS = 0L;
	/**
	 * Becomes true on the first video frame judged playable, and is reset by every mode change so
	 * that videoIsPlaying fires once per tune or switch.
	 */
	volatile boolean m_bVideoPlayed = false;
	
	private PriletraDecoderCallBack decoderCallBack;

	public static final int MAX_CONNECTIONS = 32;
	public static final int MIN_CONNECTIONS = 2;

	static
	{
		// Loaded in the static initializer so the natives are bound before any call, including the
		// static setParams.
		System.loadLibrary("PriletraPlayer");
	}
	
	/**
	 * Interface with callback methods from player to client
	 */
    public interface PriletraDecoderCallBack {
        public abstract void goToLive();
        
        public abstract void channelSwitched(boolean videoPlayed);
        
        public abstract void onVideoBitrate(int videoBitrate);

        /**
         * Callback when video starts playing after a tune or mode switch
         */
        public abstract void videoIsPlaying();
    }

    static final int QAUDIO_INVALID = 0;
    static final int QAUDIO_MP3 = 1;
    static final int QAUDIO_AAC = 2;
    static final int QAUDIO_AC3 = 3;

    /**
     * Verdicts returned by NewVideoPTS and NewAudioPTS to the decoders.
     */
    static final int QAVS_WAIT = 0;
    static final int QAVS_SKIP = 1;
    static final int QAVS_RESYNC = 2;
    static final int QAVS_PLAY = 3;

    public boolean isVideoPlayed() {
        return m_bVideoPlayed;
    }


    /**
     * Runnable posted to the async checker handler
     */
    @Override
    public void run() {
    }


    public static final int QAPID_DEFAULT = 0;
    public static final int QAPID_LIVEREACHED = 1;
    public static final int QAPID_NORECORDING = 2;
    public static final int QAPID_TIMEOUT = 3;
    public static final int QAPID_NODATA = 4;
    public static final int QAPID_USENEXT = 5;

    /**
     * Creates instance of PriletraDecoder
     * 
     * @param vbc pointer to callback method provider
     * @param sf Surface for displaying decoded images
     * @param bSoftVideo use software video decoder
     * @param bSoftAudio use software audio decoder
     * @param bSoftRender use software rendering (bitmap)
     */
    public PriletraDecoder(PriletraDecoderCallBack vbc, Surface sf, boolean bSoftVideo, boolean bSoftAudio, boolean bSoftRender)
	{
		super();

		decoderCallBack = vbc;

		// Both decoders get this instance, so they can reach the clock checks and the callback.
		vDecoder = new PriletraVideoDecoder(this, sf, bSoftVideo, bSoftRender);
		aDecoder = new PriletraAudioDecoder(this, bSoftAudio);
		
        // Blocks the constructing thread, polling every 10 ms with no timeout, until the native
        // side reports it is initialized; an interrupt only prints a trace and the loop goes on.
        while(!PriletraOTTInitialized())
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

        // A no-argument Handler binds to the Looper of the constructing thread, so later posts run
        // on that thread.
        if (asyncCheckerhandler == null && asyncMonitor) asyncCheckerhandler = new Handler();
        
	}

    /**
     * Sets parameters for Priletra OTT, including Aqua server(s) ips, max bitrate etc
     * @param params custom parameters combined in a single DecoderParams object
     */
    public static void setParams(DecoderParams params) {
    	// Rejects null up front, before any native state is touched.
    	if (params == null) throw new NullPointerException();
    	
    	// Clearing first makes each call replace the server list rather than append to it.
    	OptionsClearServers();
        for (int i=0; i<params.aquaIpCount(); i++) {
        	OptionsAddServer(params.getAquaIps().get(i));
        }

        SetMaxBitrate( params.getMaxBitrate() );

        MultiPipeMode( params.isMultiPipeMode() );

        FCCCloseFetchIfNoLive( params.getFCCCloseFetchIfNoLive() );
        FCCMaxLiveWaitTime( params.getFCCMaxLiveWaitTime() );
        FCCNoSignalTimeLimit( params.getFCCNoSignalTimeLimit() );
        FCCDefaultChannelBitrate( params.getFCCDefaultChannelBitrate() );
        FCCDefaultChannelVBR( params.getFCCDefaultChannelVBR() );
        FCCFetchMultiplayer( params.getFCCFetchMultyplayer() );
        FCCPrebufPartSize( params.getFCCPrebufPartSize() );
        FCCDetectorPartSize( params.getFCCDetectorPartSize() );
        FCCRecbufSizeSeconds( params.getFCCRecbufSizeSeconds() );
        FCCFetchExtraPackets( params.getFCCFetchExtraPackets() );
        FCCShaperPeriodSecs( params.getFCCShaperPeriodSecs() );
        FCCRecoveryProcentage( params.getFCCRecoveryProcentage() );
        FCCLineBandwidthOverride( params.getFCCLineBandwidthOverride() );
        FCCVerbose( params.getFCCVerbose() );

    }
	
	public static void asyncMonitor(boolean asyncMonitor) {
		PriletraDecoder.asyncMonitor = asyncMonitor;
	}
	
	public boolean InFastMode()
	{
		return mFastMode;
	}
	
	public int PlaybackStatus()
	{
		return GetPlaybackStatus();
	}
	
	public int ReceiverMode()
	{
		return GetReceiverMode();
	}
	
	public int ClosedConnects()
	{
		return GetClosedConnects();
	}
	
	public int ActiveConnects()
	{
		return GetActiveConnects();
	}

	public int RoundTripTime()
	{
		return GetRoundTripTime();
	}
	
	public PriletraDecoderCallBack getDecoderCallBack()
	{
		return decoderCallBack;
	}
	
	public void NotifyVBC(int nUpgrade)
	{
		decoderCallBack.onVideoBitrate(nUpgrade);
	}
	
	/**
	 * Converts wall-clock milliseconds to 90 kHz ticks, e.g. 1000 ms gives 90000 ticks, matching
	 * the PTS unit.
	 */
	public long GetPTSTimeNow()
	{
		long nNow = System.currentTimeMillis();
		nNow *= 90;
		return nNow;
	}
	
	public void StopDecoders()
	{
		vDecoder.StopDecoder();
		aDecoder.StopDecoder();
	}
	
	/**
	 * Removes the pending posts of this Runnable so the checker cannot fire during a mode change.
	 */
	private void stopAsyncCheckerhandler() {
		if (asyncMonitor) {
			isAsyncCheckDisable = true;
			Helper.log("stopping asyncCheckerhandler");
			asyncCheckerhandler.removeCallbacks(this);
			asyncCheckerhandler.removeMessages(0);
		}
	}
	
	public void PauseThreads()
	{
		vDecoder.PauseThread();
		aDecoder.PauseThread();
		
		// Busy-waits in 10 ms steps until both threads have acknowledged, so the decoders are not
		// stopped while a thread is still using them. There is no timeout, and an interrupt is
		// only logged.
		while(!vDecoder.IsPaused() || !aDecoder.IsPaused())
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
	}
	
	public void ResumeThreads()
	{
		vDecoder.ResumeThread();
		aDecoder.ResumeThread();
		
		// Mirrors PauseThreads, so a command returns only after both threads run again.
		while(vDecoder.IsPaused() || aDecoder.IsPaused())
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
	}
	
	public void TerminateThreads()
	{
		vDecoder.NotifyExit();
		aDecoder.NotifyExit();
	}	

	//PLAYBACK SUBSYSTEM
	public void PlayerFBX(long nSpeed)
	{
		// The checker is stopped first, then the threads are paused before the decoders are
		// stopped, so that no thread feeds a decoder that is being torn down.
		stopAsyncCheckerhandler();
		PauseThreads();
		StopDecoders();
		
		mVisiblePTS = 0L;
		mSTC = 0L;
		mTimeBase = 0L;
		mFastMode = true;
		
        m_bVideoPlayed = false;
        m_nFirstVideoPTS = 0;

		// The clock fields are cleared before the native switch, so the first frames of the new
		// speed re-anchor the timing. With mFastMode set, NewVideoPTS plays every frame.
		SwitchToFBX(nSpeed);
		
		ResumeThreads();
	}

	public void PlayerFFX(long nSpeed)
	{
		stopAsyncCheckerhandler();
		PauseThreads();
		StopDecoders();

		mVisiblePTS = 0L;
		mSTC = 0L;
		mTimeBase = 0L;
		mFastMode = true;
		
        m_bVideoPlayed = false;
        m_nFirstVideoPTS = 0;
		
		SwitchToFFX(nSpeed);
		
		ResumeThreads();
	}
	
	public boolean IsPaused()
	{
		return vDecoder.IsPaused(); 
	}
	
	public void PlayerPause()
	{
		stopAsyncCheckerhandler();
		// Acts only when video is running, so calling this twice does not switch the native side
		// twice.
		if(!vDecoder.IsPaused())
		{
			SwitchToPause();
			PauseThreads();
			StopDecoders();
		}
	}
	
	public void PlayerPlay()
	{
		// Does nothing unless video is paused or a fast mode is active.
		if(vDecoder.IsPaused() || mFastMode)
		{
			if(mFastMode) 
			{
				// In fast mode the threads are still running, so they are paused and the decoders
				// stopped before the reset. In the paused branch both steps already happened in
				// PlayerPause.
				PauseThreads();
				StopDecoders();
				
				mVisiblePTS = 0L;
				mSTC = 0L;
				mTimeBase = 0L;
				mFastMode = false;
				
				m_bVideoPlayed = false;
				m_nFirstVideoPTS = 0;
				
				SwitchToPlay();
				ResumeThreads();
			}
			else
			{
				mVisiblePTS = 0L;
				mSTC = 0L;
				mTimeBase = 0L;
				mFastMode = false;
				
				m_bVideoPlayed = false;
				m_nFirstVideoPTS = 0;

				SwitchToPlay();
				ResumeThreads();
			}
		}
	}	
	
	
	// START ASYNC ==========================================
	private void startAsyncCheckerhandler() {
		if (asyncMonitor) {
			isAsyncCheckDisable = false; 
			// Posts this Runnable after one second, unless a message with code 0 is already
			// queued.
			if (!asyncCheckerhandler.hasMessages(0)) { 
				Helper.log("resuming asyncCheckerhandler");
				asyncCheckerhandler.postDelayed(this, ASYNC_CHECKER_INTERVAL);
			    isAsyncCheckinProgress = false;
			}
		}
	}
	
	
	public void InitFCCAddr(String nAddr, int nPort)
	{
		// Forwards to the native SetFCCAddr.
		SetFCCAddr(nAddr, nPort);
	}
	
	public void TuneLive(int nID, String nAddr, int nPort)
	{
		stopAsyncCheckerhandler();
		//CHANNEL TUNING SUBSYSTEM
		while(!PriletraOTTInitialized())
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		PauseThreads();
		StopDecoders();
		
		mVisiblePTS = 0L;
		mSTC = 0L;
		mTimeBase = 0L;
		mFastMode = false;
		
		m_bVideoPlayed = false;
        m_nFirstVideoPTS = 0;
        
		// Passes nID as the first native argument with an offset of 0 and the given address,
		// whereas TuneTS passes its time with an empty address and port 0.
		TuneToChannel(nID, 0, nAddr, nPort);
		
		ResumeThreads();
		
		// The callback fires right after the threads resume, and m_bVideoPlayed was reset above,
		// so it is true only if a decoder thread already played a frame in between.
		if(decoderCallBack != null) decoderCallBack.channelSwitched(m_bVideoPlayed);
	}
	
	public void TuneTS(int nID, long nTime)
	{
		stopAsyncCheckerhandler();
		//TIMESHIFT TUNING SUBSYSTEM
		while(!PriletraOTTInitialized())
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		PauseThreads();
		StopDecoders();
		
		mVisiblePTS = 0L;
		mSTC = 0L;
		mTimeBase = 0L;
		mFastMode = false;
		
		m_bVideoPlayed = false;
		m_nFirstVideoPTS = 0;

		TuneToChannel(nID, nTime, "", 0);
		
		ResumeThreads();

		if(decoderCallBack != null) decoderCallBack.channelSwitched(m_bVideoPlayed);
	}
	
	//Return values: QAVS_WAIT, QAVS_SKIP, QAVS_PLAY
	int NewVideoPTS(long nPTS)
	{
        // Records the first video PTS after a reset; NewAudioPTS holds back audio until this is
        // set.
        if(m_nFirstVideoPTS == 0L)
        	m_nFirstVideoPTS = nPTS;
        
		if(mFastMode)
		{
			mVisiblePTS = nPTS;
			return QAVS_PLAY;
		}
        	        
		// With no audio anchor yet, video cannot be timed and must wait.
		if(mSTC == 0L)
		{
			return QAVS_WAIT;
		}
        		
		long nAudioShift = 0L;
		long nNow = GetPTSTimeNow();

		// Computes the wall time at which the frame is due. For example, with mSTC 900000,
		// mTimeBase T and nPTS 909000, the frame is due at T+9000, 100 ms after the anchor.
		long nXPTS = nPTS-mSTC+mTimeBase-nAudioShift;
		
		//Frames within 40 ms (90 kHz ticks) of the clock are played
		if(nNow < nXPTS)
		{
			// A frame within 3600 ticks (40 ms) of its due time plays. If it is 30 ms early it
			// plays, and if it is 50 ms early it waits.
			if(nXPTS - nNow < 40L*90L)
			{
				updatePlayingState();
				return QAVS_PLAY;
			}
			return QAVS_WAIT;
		}
		else
		{
			// If it is 30 ms late it plays, and if it is 50 ms late it falls through to skip.
			if(nNow - nXPTS < 40L*90L)
			{
				updatePlayingState();
				return QAVS_PLAY;
			}
		}

		return QAVS_SKIP;
	}
	
	/**
	 * Runs its body only on the first playable frame after a reset. It notifies the client and
	 * restarts the checker that was stopped by the command.
	 */
	private void updatePlayingState() {
		if (!m_bVideoPlayed) {
			m_bVideoPlayed = true;
			if(decoderCallBack != null) decoderCallBack.videoIsPlaying();
			startAsyncCheckerhandler();
		}
	}
	
	int NewAudioPTS(long nPTS)
	{
		// Until a video PTS has been seen, all audio waits.
		if(m_nFirstVideoPTS != 0L)
		{
			//Audio older than the first video frame is dropped until video plays
			if(m_nFirstVideoPTS > nPTS && !m_bVideoPlayed)
			{
				return QAVS_SKIP;
			}

			mVisiblePTS = nPTS;
			
			// The first accepted audio after a reset anchors the clock to its own PTS and the
			// current wall time, and the decoder is told to resync.
			if(mSTC == 0L)
			{
				Log.i("[QAP]", "Resampling, fresh audio PTS arrived");
				mSTC = nPTS;
				mTimeBase = GetPTSTimeNow();
				return QAVS_RESYNC;
			}

			long nNow = GetPTSTimeNow();
			long nXPTS = mVisiblePTS-mSTC+mTimeBase;
			
			if(nNow < nXPTS)
			{
				// Audio more than 900000 ticks (10 s) ahead of the clock waits; anything closer
				// plays.
				if(nXPTS - nNow > 10L*90000L)
				{
					return QAVS_WAIT;
				}
			}
			else
			{
				// Audio more than 9000 ticks (100 ms) late moves the anchor to this PTS. For
				// example, if it is 150 ms late it resyncs, and if it is 60 ms late it plays.
				if(nNow - nXPTS > 1L*9000L)
				{
					mSTC = mVisiblePTS;
					mTimeBase = GetPTSTimeNow();
					return QAVS_RESYNC;
				}
				
			}
			
			return QAVS_PLAY;
		}
		
		return QAVS_WAIT;
	}
	
	public boolean GetVideoSoft()
	{
		return vDecoder.GetVideoSoft();
	}

	public boolean GetRenderSoft()
	{
		return vDecoder.GetRenderSoft();
	}
	
	public boolean GetAudioSoft()
	{
		return aDecoder.GetAudioSoft();
	}
	
	/**
	 * Returns the video decoder's bitmap field itself.
	 */
	public Bitmap getVDBitmap()
	{
		return vDecoder.mBitmap;
	}

	public static native void StartPriletraOTT();
	public static native boolean PriletraOTTInitialized();
	public static native void StopPriletraOTT();
	
	//STREAM INTERFACE
	public static native void TuneToChannel(int nBitrate,long nDVROffset, String addr, int nPort);
	public static native void SetFCCAddr(String addr, int nPort);
	public static native void SwitchToPause();
	public static native void SwitchToPlay();
	public static native void SwitchToFF();
	public static native void SwitchToFB();
	/**
	 * PlayerFFX and PlayerFBX pass their speed argument straight to these.
	 */
	public static native void SwitchToFFX(long nSpeed);
	public static native void SwitchToFBX(long nSpeed);
	public static native int GetPlaybackStatus();
	public static native void ClearPlaybackStatus();
	public static native int GetLinkQuality();
	
	//PROPERTIES
	public static native long GetLastCCTime();
	public static native long GetVisibleTime();
	public static native void SetVisibleTime(long nTime);

	public static native void SetMaxBitrate(long nMaxBitrate);
	public static native long GetMaxBitrate();
	public static native void SetStartBitrate(long nBitrate);
	public static native long GetStartBitrate();
	public static native void SetSwitchLevel(int nLevel);
	public static native int GetSwitchLevel();
	
	public static native void OptionsSetPorts(int MinPort, int MaxPort);
	public static native void OptionsAddServer(String server);
	public static native int OptionsClearServers();
	public static native boolean WaitingPTS();

	public static native int GetReceiverMode();
	public static native int GetClosedConnects();
	public static native int GetActiveConnects();
	public static native int GetRoundTripTime();

	public static native int GetLowLatencyMode();
	public static native void LowLatencyMode(boolean low_latency_mode);

	public static native void MultiPipeMode(boolean multi_pipe);

	
    /**
     * setParams forwards each matching DecoderParams value to these setters.
     */
    public static native void FCCPrebufPartSize(int prebufPartSize);
    public static native void FCCDetectorPartSize(int detectorPartSize);
    public static native void FCCRecbufSizeSeconds(double recbufSizeSeconds);
    public static native void FCCFetchExtraPackets(int fetchExtraPackets);
    public static native void FCCShaperPeriodSecs(int shaperPeriodSecs);
    public static native void FCCRecoveryProcentage(int recoveryProcentage);
    public static native void FCCLineBandwidthOverride(int lineBandwidthOverride);
    public static native void FCCVerbose(int verbose);
    public static native void FCCDefaultChannelBitrate(int defaultChannelBitrate);
    public static native void FCCDefaultChannelVBR(int defaultChannelVBR);
    public static native void FCCNoSignalTimeLimit(int nSeconds);
    public static native void FCCFetchMultiplayer(double fetchMultiplayer);
    public static native void FCCCloseFetchIfNoLive(int closeFetchIfNoLive);
	public static native void FCCMaxLiveWaitTime(int maxLiveWaitTime);


	//DECODER INTERFACE
	public static native void UpdateVisiblePTS(long nVPTS);
	public static native boolean NewVideoFlag();
	public static native void ClearNewVideoFlag();
	public static native int GetVideoWidth();
	public static native int GetVideoHeight();
	public static native int GetVideoNALSize();
	public static native int GetVideoDecoder();
	public static native byte[] GetCSD0();
	public static native byte[] GetCSD1();
	public static native boolean Convert(byte []srcPicture, int srcWidth, int srcHeight, int srcFormat, int srcStride, int dstFormat, int dstWidth, int dstHeight, byte[] dstData);

	//AUDIO INTERFACE
	public static native void SetCurrentAudio(long nAudio);
	public static native int GetCurrentAudio();
	public static native int GetAudioCount();
	public static native int GetAudioLanguage(long nAudio);
	public static native int GetLangIDByShortName(String sLang);
	public static native boolean IsPlaying();
	public static native int GetAudioSampleRate();
	public static native int GetAudioStereo();
	public static native int GetAudioType();
	public static native int GetAudioMP3Layer(); //is it layer1, 2 or 3?

	//Bitrate switching
	public static native int GetBitrate();
	public static native String GetBitrateList();
	
	
	//PES data interface
	public static native boolean PESReady(boolean video);
	public static native void PESAdvance(boolean video);
	public static native int GetPESDataSize(boolean video);
	public static native byte[] GetPESData(boolean video);
	public static native long GetPESPTS(boolean video);
	public static native void PESUsed(boolean video, long nPTS);
	
	public static native int GetMode();

}
