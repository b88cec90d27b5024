package com.priletra.android.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Helper {
	/**
	 * Tag used in {@link Log}
	 */
	public static final String LOG_TAG = "PriletraDecoderLogTag";

	/**
	 * Indicates that track is video
	 */
	public static final String TYPE_VIDEO = "video";

	/**
	 * Indicates that track is audio
	 */
	public static final String TYPE_AUDIO = "audio";
	private static List<String> mediaCodecs = null;

	 public static void log(String msg) {
		try {
			Log.d(LOG_TAG, msg);
		} catch (Exception e) {

		}
	}

	/**
	 * Returns the cached list of non-video types supported by the device decoders
	 */
	public static List<String> getMediaCodecList() {
		if (mediaCodecs != null) {
			return mediaCodecs;
		}

		mediaCodecs = new ArrayList<String>();
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {
				String[] types = codecInfo.getSupportedTypes();
				for (int j = 0; j < types.length; j++) {
					String type = types[j];
					if (!type.startsWith("video")) {
						mediaCodecs.add(type);
					}
				}
			}
		}

		return mediaCodecs;
	}
}
