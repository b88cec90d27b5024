package com.priletra.android.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * <h1>Priletra Audio Decoder!</h1>
 * This class is responsible for decode audio stream using {@link MediaCodec}<br>
 * uses:<br>
 * <ol>
 * <li>{@link MediaFormat} : to config decoder</li>
 * <li>{@link MediaCodec} : to decode audio stream</li>
 * <li>{@link AudioTrack} : to play the decoded audio stream</li>
 * <li>{@link Thread} : to separate decoding from other tasks</li>
 * <li>{@link ByteBuffer} : to use MediaCodec buffers</li>
 * </ol>
 *
 */
public class PriletraAudioDecoder {

	private boolean mSoftAudio = false;
	private PriletraDecoder mDecoder = null;
	private volatile boolean mPause = false, mPaused = false, mExitRequest = false;
	private List<String> mediaCodecs;
	private long ptsTime, ptsReadTime;

	public long getPtsTime() {
		long delta = System.currentTimeMillis() - ptsReadTime;
		return ptsTime + 90000 * (delta / 1000);
	}

	/**
	 * constructor for audio decoder<br>
	 * initiates Audio thread<br>
	 * main function {@link PriletraAudioDecoder#runAudioThread()}<br>
	 *
	 * @param decoder
	 *            This is the parent decoder which connects video and audio
	 *            decoders
	 * @param bSoftAudio
	 *            soft audio flag, returned by {@link PriletraAudioDecoder#GetAudioSoft()}
	 */
	PriletraAudioDecoder(PriletraDecoder decoder, boolean bSoftAudio) {
		mDecoder = decoder;
		mSoftAudio = bSoftAudio;
		mediaCodecs = Helper.getMediaCodecList();
		if (mediaCodecs == null || mediaCodecs.size() == 0) {
			Helper.log("There is no audio codecs. can not play!");
		} else {
			Thread th = new Thread() {
				@Override
				public void run() {
					runAudioThread();
				}
			};
			th.start();
		}
	}

	/**
	 * This is needed to check whether decoder uses soft audio or not
	 *
	 * @return
	 *         <code>true</code>:if Decoder uses SoftAudio<br>
	 *         <code>false</code>:Otherwise;
	 */
	public boolean GetAudioSoft() {
		return mSoftAudio;
	}

	/**
	 * Requests the audio thread to pause
	 */
	public void PauseThread() {
		mPause = true;
	}

	/**
	 * Requests the audio thread to resume
	 */
	public void ResumeThread() {
		mPause = false;
	}

	/**
	 * Requests the audio thread to finish
	 */
	public void NotifyExit() {
		mExitRequest = true;
	}

	/**
	 * @return {@link PriletraAudioDecoder#mPaused}<br>
	 */
	public boolean IsPaused() {
		return mPaused;
	}

	/**
	 * Releases all of its allocated resources<br>
	 * releases {@link AudioTrack},{@link MediaCodec}<br>
	 */
	public void StopDecoder() {
		if (mDecIn != null) {
			mDecIn = null;
		}
		if (mDecOut != null) {
			mDecOut = null;
		}
		if (mADecoder != null) {
			mADecoder.stop();
			mADecoder.release();
			mADecoder = null;
		}
		try {
			if (mAtrack != null) {
				mAtrack.stop();
				mAtrack.release();
				mAtrack = null;
			}
		}catch (IllegalStateException e){
			mAtrack.release();
			mAtrack = null;
		}
		mFormat = null;
	}

	MediaFormat mFormat = null;

	MediaCodec mADecoder = null;

	AudioTrack mAtrack = null;

	ByteBuffer[] mDecIn = null, mDecOut = null;

	private void CreateDecoder() throws IOException {
		Helper.log("Trying to create decoder");
		if (mADecoder != null) {
			Log.i("[QVP]", "Audio decoder already exists, skipping initialization of new one");
			Helper.log("Audio decoder already exists, skipping initialization of new one");
		} else {
			int nSampleRate = PriletraDecoder.GetAudioSampleRate();
			int nAudioType = PriletraDecoder.GetAudioType();

			MediaFormat aFormat = null;
			switch (nAudioType) {
			case PriletraDecoder.QAUDIO_MP3: {
				// MP3
				Log.i("[QVP]", "Detected MP3 audio format");
				Helper.log("Detected MP3 audio format");
				int nMp3Layer;
				if (nSampleRate == 0) {
					nSampleRate = 12000;
				}
				int numOfChannels = 2;
				nMp3Layer = PriletraDecoder.GetAudioMP3Layer();
				switch (nMp3Layer){
					case 0:
						Helper.log("Invalid mp3 Layer: [" + nMp3Layer + "] can not play!");
						return;
					case 1:
						aFormat = createMPEGMediaFormatAndDecoder(PriletraAudioDecoder.MIME_TYPE.MPEG_L1, nSampleRate, numOfChannels);
						if(aFormat==null)
							return;
						break;
					case 2:
						aFormat = createMPEGMediaFormatAndDecoder(PriletraAudioDecoder.MIME_TYPE.MPEG_L2, nSampleRate, numOfChannels);
						if(aFormat==null)
							return;
						break;
					case 3:
						aFormat = createMPEGMediaFormatAndDecoder(PriletraAudioDecoder.MIME_TYPE.MPEG, nSampleRate, 1);
						if(aFormat==null)
							return;
						break;
					default:
						Helper.log("Unknown mp3 Layer: [" + nMp3Layer + "] can not play!");
						return;
				}
			}
			break;
			case PriletraDecoder.QAUDIO_AAC: {
				// AAC
				Log.i("[QVP]", "Detected AAC audio format");
				Helper.log("Detected AAC audio format");

				Helper.log("nSampleRate: " + nSampleRate);
				if (nSampleRate == 0)
					nSampleRate = 48000;
				aFormat = MediaFormat.createAudioFormat(MIME_TYPE.AAC_MP4A_LATM, nSampleRate, 1);
				byte[] array = { 0x11, (byte) 0x90 }; // special bytes for aac
				ByteBuffer bb = ByteBuffer.wrap(array);
				aFormat.setByteBuffer("csd-0", bb);
				mADecoder = MediaCodec.createDecoderByType(aFormat.getString(MediaFormat.KEY_MIME));
			}
			break;
			case PriletraDecoder.QAUDIO_AC3:
				// AC3
				Log.i("[QVP]", "Detected AC3 audio format");
				Helper.log("Detected AC3 audio format, this format is not handled yet.");
				return;
			default:
				Log.i("[QVP]", "Unsupported audio format");
				Helper.log("Unsupported audio format");
				return;
			}

			mADecoder.configure(aFormat, null /* surface */, null /* crypto */, 0);
			mADecoder.start();
			mDecIn = mADecoder.getInputBuffers();
			mDecOut = mADecoder.getOutputBuffers();
		}
	}

	/**
	 * Creates the format and decoder for the given MPEG type, falling back to audio/mpeg when the type is not supported
	 */
	private MediaFormat createMPEGMediaFormatAndDecoder(String mimeType, int sampleRate, int channelCount) {
		MediaFormat retFormat = null;
		if (mediaCodecs.contains(mimeType)) {
			retFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
			try {
				this.mADecoder = MediaCodec.createDecoderByType(mimeType);
			} catch (IOException e) {
				Helper.log("Problem in decoder creation: " + e.toString());
				retFormat = null;
			}
		} else if (!MIME_TYPE.MPEG.equals(mimeType)) {
			Helper.log("Decoder does not have: " + mimeType + ". Trying: " + MIME_TYPE.MPEG);
			retFormat = createMPEGMediaFormatAndDecoder(MIME_TYPE.MPEG, sampleRate, 1);
		} else {
			Helper.log("Decoder does not have even: " + mimeType + ". can not play sound");
		}

		return retFormat;
	}

	private boolean PlayAudio(MediaCodec.BufferInfo info, int nIndex) {
		boolean bRet = false;
		int nRetVal = mDecoder.NewAudioPTS(info.presentationTimeUs);
		if (nRetVal != PriletraDecoder.QAVS_WAIT) {
			if (nRetVal == PriletraDecoder.QAVS_PLAY) {
				ByteBuffer outputBuffer = mDecOut[nIndex];
				byte buff[] = new byte[info.size];
				outputBuffer.get(buff);
				((Buffer) outputBuffer).clear();
				mADecoder.releaseOutputBuffer(nIndex, false);
				Helper.log("writing to track: " + buff + " , index: " + nIndex);
				mAtrack.write(buff, 0, buff.length);
			} else if (nRetVal == PriletraDecoder.QAVS_SKIP) {
				mADecoder.releaseOutputBuffer(nIndex, false);
			} else if (nRetVal == PriletraDecoder.QAVS_RESYNC) {
				return bRet;
			}
			bRet = true;
		}

		return bRet;
	}

	private void runAudioThread() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while (!mExitRequest) {
			try {
				if (mPause) {
					if (!mPaused) {
						Log.i("[QVP]", "Audio decoder paused...");
						Helper.log("Audio decoder paused...");
						mPaused = true;
					}
					Thread.sleep(10L);
				} else {
					if (mPaused) {
						Log.i("[QVP]", "Audio decoder resumed...");
						Helper.log("Audio decoder resumed...");
						mPaused = false;
					}

					boolean bPesPresent = PriletraDecoder.PESReady(false);
					if (!bPesPresent) {
						Thread.sleep(20L);
					} else {
						if (mADecoder == null) {
							CreateDecoder();
							if (mADecoder == null) {
								// no decoder for this audio: its PES is dropped and the next one tried later
								PriletraDecoder.PESAdvance(false);
								Thread.sleep(20L);
								continue;
							}
							Helper.log("Audio decoder was created");
						}
						int nIndex = mADecoder.dequeueInputBuffer(10L);
						if (nIndex >= 0) {
							ByteBuffer inputBuffer = mDecIn[nIndex];
							int nPesSize = PriletraDecoder.GetPESDataSize(false);
							long nPTS = PriletraDecoder.GetPESPTS(false);
							byte pesData[] = PriletraDecoder.GetPESData(false);
							((Buffer) inputBuffer).rewind();
							inputBuffer.put(pesData);
							((Buffer) inputBuffer).limit(nPesSize);
							try {
								inputBuffer.compact();
							} catch (Exception e) {
							}
							mADecoder.queueInputBuffer(nIndex, 0, nPesSize, nPTS, 0);
							PriletraDecoder.PESAdvance(false);
						}
						nIndex = mADecoder.dequeueOutputBuffer(info, 10L);

						if (nIndex >= 0) {
							ptsTime = info.presentationTimeUs;
							ptsReadTime = System.currentTimeMillis();
						}
						switch (nIndex) {
							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
								Log.i("[QVP]", "Audio decoder output format...");
								mFormat = mADecoder.getOutputFormat();
								Helper.log("Audio decoder output format changed: " + mFormat.toString());
								Log.i("[QVP]", mFormat.toString());
								int nRate = PriletraDecoder.GetAudioSampleRate();
								if (nRate == 0)
									nRate = mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
								int nStereo = PriletraDecoder.GetAudioStereo();
								int nConfig = (nStereo != 0) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
								int nMinSize = AudioTrack.getMinBufferSize(nRate, nConfig, AudioFormat.ENCODING_PCM_16BIT);
								Helper.log("increasing buffer size: " + nMinSize);
								if (mAtrack != null)
									mAtrack.release();
								mAtrack = new AudioTrack(AudioManager.STREAM_MUSIC, nRate, nConfig, AudioFormat.ENCODING_PCM_16BIT, nMinSize, AudioTrack.MODE_STREAM);
								Helper.log("Trying to play audio");
								// play() throws only for a track that failed to initialize, which no retry
								// mends: decoding goes on without sound
								try {
									mAtrack.play();
									Helper.log("Audio track play method was start successful!");
								} catch (Exception e) {
									Helper.log("problem with Audio track play: " + e.toString());
								}
								Helper.log("continuing write...");
							}
							break;

							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
								Log.i("[QVP]", "Audio decoder output buffers changed...");
								Helper.log("Audio decoder output buffers changed...");
								mDecOut = mADecoder.getOutputBuffers();
							}
							break;

							case MediaCodec.INFO_TRY_AGAIN_LATER:
							break;

							default: {
								// a buffer not yet played when a pause or exit comes goes back to the codec
								boolean bTaken = false;
								while (!mPause && !mExitRequest) {
									if (PlayAudio(info, nIndex)) {
										bTaken = true;
										break;
									}
									Thread.sleep(5);
								}
								if (!bTaken) {
									mADecoder.releaseOutputBuffer(nIndex, false);
								}
							}
							break;
						}
					}
				}
			} catch (Exception e) {
				Helper.log("problem in runAudioThread: " + e.toString());
				e.printStackTrace();
				// a codec in its error state throws on every call: it is released and made anew
				if (e instanceof IllegalStateException && mADecoder != null) {
					mADecoder.release();
					mADecoder = null;
				}
			}
		}
	}

	interface MIME_TYPE {
		String AAC_MP4A_LATM = "audio/mp4a-latm";
		String MPEG_L1 = "audio/mpeg-L1";
		String MPEG_L2 = "audio/mpeg-L2";
		String MPEG = "audio/mpeg";
	}
}
