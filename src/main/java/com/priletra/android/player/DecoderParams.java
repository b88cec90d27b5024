/*
 * Holds decoder settings read once from a JSON object, with each field keeping its default unless
 * its key is present. The constructor fills the fields through extractParams, and callers then
 * read them through getters. setLowLatencyMode and setMultiPipeMode first pass the new flag to
 * PriletraDecoder and then store it, while setMaxBitrate only stores its value. toString prints
 * every field as an indented table for logging, and keys in the JSON that are not listed in KEY
 * are ignored.
 */
package com.priletra.android.player;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents parameters which used for decoder configuration
 * Constructed with {@link DecoderParams#DecoderParams(JSONObject)}
 */
public class DecoderParams {




	/**
	 * Each constant is the JSON key for the field of the same name, and extractParams reads only
	 * the keys that has() reports as present.
	 */
	public interface KEY {
		/**
		 * Array of Aqua IPs
		 */
		String aquaIps = "aquaIps";

		/**
		 * Aqua port base
		 */
		String aquaPortBase = "aquaPortBase";

		/**
		 * Aqua port count
		 */
		String aquaPortCount = "aquaPortCount";

		/**
		 * Initial bitrate
		 */
		String startBitrate = "startBitrate";

		/**
		 * Max bitrate.
		 * By default is 0.
		 */
		String maxBitrate = "maxBitrate";

		/**
		 * Multi pipe mode flag
		 */
		String multiPipeMode = "multiPipeMode";

		/**
		 * Low latency mode flag
		 */
		String lowLatencyMode = "lowLatencyMode";

		String FCCCloseFetchIfNoLive = "FCCCloseFetchIfNoLive";

		String FCCMaxLiveWaitTime = "FCCMaxLiveWaitTime";

		String FCCNoSignalTimeLimit = "FCCNoSignalTimeLimit";

		String FCCDefaultChannelBitrate = "FCCDefaultChannelBitrate";

		String FCCDefaultChannelVBR = "FCCDefaultChannelVBR";

		String FCCFetchMultyplayer = "FCCFetchMultyplayer";

		String FCCPrebufPartSize = "FCCPrebufPartSize";

		String FCCDetectorPartSize = "FCCDetectorPartSize";

		String FCCRecbufSizeSeconds = "FCCRecbufSizeSeconds";

		String FCCFetchExtraPackets = "FCCFetchExtraPackets";

		String FCCShaperPeriodSecs = "FCCShaperPeriodSecs";

		String FCCRecoveryProcentage = "FCCRecoveryProcentage";

		String FCCLineBandwidthOverride = "FCCLineBandwidthOverride";

		String FCCVerbose = "FCCVerbose";
	}

	/**
	 * Starts empty and gets one entry per JSON array element, in array order, with duplicates
	 * kept; getAquaIps hands out this same list, so a caller who changes it changes these params.
	 */
	private List<String> aquaIps = new ArrayList<>();
	private int aquaPortBase;
	private int aquaPortCount;
	/**
	 * Each initializer here is the value used when its key is absent; for example, a JSON object
	 * without startBitrate leaves 1024.
	 */
	private int startBitrate = 1024;
	private int maxBitrate;
	private boolean multiPipeMode = true;
	private boolean lowLatencyMode;

	private int FCCCloseFetchIfNoLive = 1;
	/**
	 * The products evaluate to 5,000,000 and 500,000.
	 */
	private int FCCMaxLiveWaitTime = 5 * 1000 * 1000;
	private int FCCNoSignalTimeLimit = 500 * 1000;
	/**
	 * 15*1024*1024 = 15,728,640, which fits in an int just as 30*1024*1024 = 31,457,280 below
	 * does.
	 */
	private int FCCDefaultChannelBitrate = 15 * 1024 * 1024;
	private int FCCDefaultChannelVBR = 1;
	/**
	 * This and FCCRecbufSizeSeconds are the only FCC values read with getDouble, so fractional
	 * JSON values such as 0.3 are kept for them.
	 */
	private double FCCFetchMultyplayer = 5.0;
	private int FCCPrebufPartSize = 20;
	private int FCCDetectorPartSize = 50;
	private double FCCRecbufSizeSeconds = 0.3;
	private int FCCFetchExtraPackets = 100;
	private int FCCShaperPeriodSecs = 1;
	private int FCCRecoveryProcentage = 20;
	private int FCCLineBandwidthOverride = 30 * 1024 * 1024;
	private int FCCVerbose = 3;




	/**
	 * Constructs object using passed JSONObject
	 *
	 * @param fileParams params to read
	 * @throws JSONException
	 * @throws NullPointerException
	 */
	public DecoderParams(JSONObject fileParams) throws JSONException, NullPointerException {
		// A null argument throws NullPointerException at the first has() call, and a present key
		// whose value has the wrong type throws JSONException, so the caller gets no object in
		// either case.
		extractParams(fileParams);
	}


	/**
	 * Extract known parameters from input {@link JSONObject}
	 *
	 * @param jsnObj {@link JSONObject} to read params form
	 * @throws JSONException
	 */
	private void extractParams(JSONObject jsnObj) throws JSONException {
		// Extracting Aqua Ips
		if (jsnObj.has(KEY.aquaIps)) {
			// getJSONArray throws JSONException when the value is not an array, and the String
			// cast throws ClassCastException for a non-string element; entries added before that
			// point stay in the list.
			JSONArray arr = jsnObj.getJSONArray(KEY.aquaIps);
			for (int i = 0; i < arr.length(); i++)
				aquaIps.add((String) arr.get(i));
		}
		// Extracting Aqua Port base
		if (jsnObj.has(KEY.aquaPortBase))
			aquaPortBase = jsnObj.getInt(KEY.aquaPortBase);
		// Extracting Aqua Port count
		if (jsnObj.has(KEY.aquaPortCount))
			aquaPortCount = jsnObj.getInt(KEY.aquaPortCount);

		// Extracting start bitrate
		if (jsnObj.has(KEY.startBitrate))
			startBitrate = jsnObj.getInt(KEY.startBitrate);

		// Extracting max bitrate
		if (jsnObj.has(KEY.maxBitrate))
			maxBitrate = jsnObj.getInt(KEY.maxBitrate);

		// Extracting multiPipeMode
		if (jsnObj.has(KEY.multiPipeMode))
			multiPipeMode = jsnObj.getBoolean(KEY.multiPipeMode);

		//Extracting lowLatencyMode
		if (jsnObj.has(KEY.lowLatencyMode))
			lowLatencyMode = jsnObj.getBoolean(KEY.lowLatencyMode);

		// The FCC keys follow the same present-then-read pattern, so a missing key keeps the
		// default set at the field.
		if (jsnObj.has(KEY.FCCCloseFetchIfNoLive))
			FCCCloseFetchIfNoLive = jsnObj.getInt(KEY.FCCCloseFetchIfNoLive);

		if (jsnObj.has(KEY.FCCMaxLiveWaitTime))
			FCCMaxLiveWaitTime = jsnObj.getInt(KEY.FCCMaxLiveWaitTime);

		if (jsnObj.has(KEY.FCCNoSignalTimeLimit))
			FCCNoSignalTimeLimit = jsnObj.getInt(KEY.FCCNoSignalTimeLimit);

		if (jsnObj.has(KEY.FCCDefaultChannelBitrate))
			FCCDefaultChannelBitrate = jsnObj.getInt(KEY.FCCDefaultChannelBitrate);

		if (jsnObj.has(KEY.FCCDefaultChannelVBR))
			FCCDefaultChannelVBR = jsnObj.getInt(KEY.FCCDefaultChannelVBR);

		if (jsnObj.has(KEY.FCCFetchMultyplayer))
			FCCFetchMultyplayer = jsnObj.getDouble(KEY.FCCFetchMultyplayer);

		if (jsnObj.has(KEY.FCCPrebufPartSize))
			FCCPrebufPartSize = jsnObj.getInt(KEY.FCCPrebufPartSize);

		if (jsnObj.has(KEY.FCCDetectorPartSize))
			FCCDetectorPartSize = jsnObj.getInt(KEY.FCCDetectorPartSize);

		if (jsnObj.has(KEY.FCCRecbufSizeSeconds))
			FCCRecbufSizeSeconds = jsnObj.getDouble(KEY.FCCRecbufSizeSeconds);

		if (jsnObj.has(KEY.FCCFetchExtraPackets))
			FCCFetchExtraPackets = jsnObj.getInt(KEY.FCCFetchExtraPackets);

		if (jsnObj.has(KEY.FCCShaperPeriodSecs))
			FCCShaperPeriodSecs = jsnObj.getInt(KEY.FCCShaperPeriodSecs);

		if (jsnObj.has(KEY.FCCRecoveryProcentage))
			FCCRecoveryProcentage = jsnObj.getInt(KEY.FCCRecoveryProcentage);

		if (jsnObj.has(KEY.FCCLineBandwidthOverride))
			FCCLineBandwidthOverride = jsnObj.getInt(KEY.FCCLineBandwidthOverride);

		if (jsnObj.has(KEY.FCCVerbose))
			FCCVerbose = jsnObj.getInt(KEY.FCCVerbose);
	}

	public List<String> getAquaIps() {
		// Returns the live list, not a copy.
		return aquaIps;
	}

	public int aquaIpCount() {
		// Gives the same count as getAquaIpsCount, which adds a null check that returns 0.
		return aquaIps.size();
	}

	public int getAquaPortBase() {
		// Stays 0 when the key is absent, since the field has no initializer.
		return aquaPortBase;
	}

	public int getAquaPortCount() {
		return aquaPortCount;
	}

	public int getStartBitrate() {
		return startBitrate;
	}

	public int getMaxBitrate() {
		// Stays 0 when the key is absent.
		return maxBitrate;
	}

	public boolean isMultiPipeMode() {
		return multiPipeMode;
	}

	public boolean isLowLatencyMode() {
		return lowLatencyMode;
	}

	public int getFCCCloseFetchIfNoLive() {
		return FCCCloseFetchIfNoLive;
	}

	public int getFCCMaxLiveWaitTime() {
		return FCCMaxLiveWaitTime;
	}

	public int getFCCNoSignalTimeLimit() {
		return FCCNoSignalTimeLimit;
	}

	public int getFCCDefaultChannelBitrate() {
		return FCCDefaultChannelBitrate;
	}

	public int getFCCDefaultChannelVBR() {
		return FCCDefaultChannelVBR;
	}

	public double getFCCFetchMultyplayer() {
		return FCCFetchMultyplayer;
	}

	public int getFCCPrebufPartSize() {
		return FCCPrebufPartSize;
	}

	public int getFCCDetectorPartSize() {
		return FCCDetectorPartSize;
	}

	public double getFCCRecbufSizeSeconds() {
		return FCCRecbufSizeSeconds;
	}

	public int getFCCFetchExtraPackets() {
		return FCCFetchExtraPackets;
	}

	public int getFCCShaperPeriodSecs() {
		return FCCShaperPeriodSecs;
	}

	public int getFCCRecoveryProcentage() {
		return FCCRecoveryProcentage;
	}

	public int getFCCLineBandwidthOverride() {
		return FCCLineBandwidthOverride;
	}

	public int getFCCVerbose() {
		return FCCVerbose;
	}

	public int getAquaIpsCount() {
		return aquaIps == null ? 0 : aquaIps.size();
	}

	public void setLowLatencyMode(boolean lowLatencyMode) {
		// The decoder is told first, so if that call throws, the stored flag keeps its old value.
		PriletraDecoder.LowLatencyMode(lowLatencyMode);
		this.lowLatencyMode = lowLatencyMode;
	}

	public void setMultiPipeMode(boolean multiPipeMode) {
		// Follows the same order as setLowLatencyMode: the decoder call comes first, then the
		// field is stored.
		PriletraDecoder.MultiPipeMode(multiPipeMode);
		this.multiPipeMode = multiPipeMode;
	}

	public void setMaxBitrate(int maxBitrate) {
		// Unlike the two setters above, this one only stores the value and makes no
		// PriletraDecoder call.
		this.maxBitrate = maxBitrate;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Decoder Params: \n");
		sb.append(      "    -----------------------------------\n");
		// These pieces build every row as tab, bar, name, colon, value, newline; for example, the
		// default start bitrate prints as "    | startBitrate: 1024".
		String colon = ": ", nextLine = "\n",
				vertLine = "| ", dashes = "    -----------------------------------\n",
				tab = "    ";

		sb.append(tab + vertLine + "aquaIps" + colon);
		try {
			// The IP count comes first on the aquaIps row, then each IP goes on its own line,
			// indented by a further tab after the bar.
			sb.append(aquaIps.size() + nextLine);
			for (String s : aquaIps) {
				sb.append((tab + "" + vertLine + "" + tab + s + nextLine));
			}
		}catch (NullPointerException e){
			// Reached only if aquaIps is null, and then "Empty" is written in place of the count.
			sb.append("Empty");
		}

		// Fields print in declaration order, so a new field needs its own line here to show up in
		// the log.
		sb.append((tab+vertLine+"aquaPortBase"          + colon)        +aquaPortBase           + nextLine);
		sb.append((tab + vertLine + "aquaPortCount" + colon) + aquaPortCount + nextLine);
		sb.append((tab + vertLine + "startBitrate" + colon) + startBitrate + nextLine);
		sb.append((tab + vertLine + "maxBitrate" + colon) + maxBitrate + nextLine);
		sb.append((tab + vertLine + "multiPipeMode" + colon) + multiPipeMode + nextLine);
		sb.append((tab + vertLine + "lowLatencyMode" + colon) + lowLatencyMode + nextLine);
		sb.append((tab + vertLine + "FCCCloseFetchIfNoLive" + colon) + FCCCloseFetchIfNoLive + nextLine);
		sb.append((tab + vertLine + "FCCMaxLiveWaitTime" + colon) + FCCMaxLiveWaitTime + nextLine);
		sb.append((tab + vertLine + "FCCNoSignalTimeLimit" + colon) + FCCNoSignalTimeLimit + nextLine);
		sb.append((tab + vertLine + "FCCDefaultChannelBitrate" + colon) + FCCDefaultChannelBitrate + nextLine);
		sb.append((tab + vertLine + "FCCDefaultChannelVBR" + colon) + FCCDefaultChannelVBR + nextLine);
		sb.append((tab + vertLine + "FCCFetchMultyplayer" + colon) + FCCFetchMultyplayer + nextLine);
		sb.append((tab + vertLine + "FCCPrebufPartSize" + colon) + FCCPrebufPartSize + nextLine);
		sb.append((tab + vertLine + "FCCDetectorPartSize" + colon) + FCCDetectorPartSize + nextLine);
		sb.append((tab + vertLine + "FCCRecbufSizeSeconds" + colon) + FCCRecbufSizeSeconds + nextLine);
		sb.append((tab + vertLine + "FCCFetchExtraPackets" + colon) + FCCFetchExtraPackets + nextLine);
		sb.append((tab + vertLine + "FCCShaperPeriodSecs" + colon) + FCCShaperPeriodSecs + nextLine);
		sb.append((tab + vertLine + "FCCRecoveryProcentage" + colon) + FCCRecoveryProcentage + nextLine);
		sb.append((tab + vertLine + "FCCLineBandwidthOverride" + colon) + FCCLineBandwidthOverride + nextLine);
		sb.append((tab +vertLine + "FCCVerbose" + colon)                        +   FCCVerbose  + nextLine);
		// Closes the table with the same dashed rule that follows the header.
		sb.append(dashes);
				return sb.toString();
	}
}
