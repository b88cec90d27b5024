/*
 * Shows a draggable popup dashboard, in debug mode only, with live player statistics read from the
 * decoder and a few device identifiers. One static instance is created through the static init,
 * which may replace an earlier instance while carrying over its channel ids and pix URL; showHide,
 * show and hide then act on that instance. While the popup is visible, run() refills the statistic
 * fields and reposts itself every REFRESH_INTERVAL ms on the handler, and hide() removes that
 * callback. The share button turns the current field texts into plain text for the send chooser,
 * and the two checkboxes write decoder modes back into the decoder params and switch the channel
 * to live.
 */
package com.priletra.android.tools.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priletra.android.player.DecoderParams;
import com.priletra.android.player.PriletraDecoder;
import com.priletra.android.tools.AppConfig;
import com.priletra.android.tools.AppParams;
import com.priletra.android.tools.R;
import com.priletra.android.tools.Time;
import com.priletra.android.tools.Util;

public class PriletraDashboard implements View.OnTouchListener, Runnable,
		CompoundButton.OnCheckedChangeListener, View.OnLongClickListener, View.OnClickListener {
	public static final int REFRESH_INTERVAL = 500;
	public static final String NA = "N/A";
	private static PriletraDashboard priletraDashboard;
	/**
	 * Starts true, so show() does nothing until showHide() has cleared it; showHide() sets it
	 * again when the user closes the popup.
	 */
	private static boolean dismissedByUser = true;

	private View dashboard;
	private PopupWindow dashboardDialog;
	private Activity activity;
	private PriletraDecoder decoder;
	private DecoderParams decoderParams;
	private DashboardCallback callback;

	private View rootView;

	private Views views;
	private LogManager logManager;

	private Handler handler;
	private LayoutInflater layoutInflater;

	private int orgX, orgY;
	private int offsetX, offsetY;

	private String pixUrl;
	private int chanId;
	private int chanStreamId;
	private int versionStringRes;

	/**
	 * Registers itself with AppConfig before any checks, so even an instance that gives up early
	 * (leaving views and dashboardDialog null) is the one handed over; show() later reports that
	 * case with a toast.
	 */
	private PriletraDashboard(Activity activity, PriletraDecoder priletraDecoder, DashboardCallback callback,
			int versionStringRes) {
		AppConfig.setPriletraDashboard(this);

		this.activity = activity;
		this.decoder = priletraDecoder;
		// If the decoder or root view is missing, callback, params and the popup are never set up.
		if (isParamsEmpty()) {
			return;
		}

		this.callback = callback;
		this.versionStringRes = versionStringRes;
		// decoderParams is read here, before init(), because the Views built in init() pass it on
		// to the settings handler; it stays null when there are no current app params.
		AppParams currentAppParams = AppConfig.getCurrentAppParams();
		if (currentAppParams != null) {
			decoderParams = currentAppParams.getDecoderParams();
		}
		Util.log("creating new PriletraDashboard");
		init();
	}

	/**
	 * Returns false only when a decoder exists and the activity yields a window, decor view and
	 * root view, which also stores rootView for show(); every other path logs or toasts the reason
	 * and returns true.
	 */
	private boolean isParamsEmpty() {
		String decoderError = null;
		if (decoder == null) {
			decoderError = "Decoder is not created yet";
			if (activity == null) {
				Util.log(decoderError);
			}
			Util.toast(activity, decoderError);
		} else {
			String activityError = null;
			if (activity == null) {
				activityError = "Activity is null can not create PriletraDashboard!!!";
			} else {
				Window window = activity.getWindow();
				if (window != null) {
					View decorView = window.getDecorView();
					if (decorView != null) {
						rootView = decorView.getRootView();
						if (rootView != null) {
							return false;
						}
					}
				}
			}

			Util.log(activityError != null ? activityError
					: "Can not get rootView from activity, so can not create PriletraDashboard!!!");
			return true;
		}
		return true;
	}

	@SuppressLint("InflateParams")
	private void init() {
		layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		dashboard = layoutInflater.inflate(R.layout.priletra_view, null);
		// In landscape the popup is fixed at 450 dp wide; otherwise it wraps its content.
		float width = Util.isLandscapeMode(activity) ? Util.dpToPixel(activity, 450)
				: ViewGroup.LayoutParams.WRAP_CONTENT;
		dashboardDialog = new PopupWindow(dashboard, (int) width, ViewGroup.LayoutParams.WRAP_CONTENT);

		// The whole dashboard takes touches itself, so dragging anywhere on it moves the popup.
		dashboard.setOnTouchListener(this);
		handler = new Handler();
		// Views must be built after dashboard is inflated, because its field initializers look
		// their views up in it.
		views = new Views();
	}

	/**
	 * Runs on each show, not at construction; each value is posted to its view so the text is set
	 * after the popup has been shown. The config view is looked up only when AppConfig has a URL,
	 * so views.config can stay null.
	 */
	private void setSomeValues() {
		String configUrl = AppConfig.getUrl();
		if (configUrl != null) {
			views.config = (TextView) dashboard.findViewById(R.id.config);
			views.config.post(new ValuePosterStr(views.config, AppConfig.getUrl()));
		}
		views.deviceId = (TextView) dashboard.findViewById(R.id.deviceId);
		views.deviceId.setOnLongClickListener(this);
		String deviceId = Util.getDeviceId(activity);
		views.deviceId.post(new ValuePosterStr(views.deviceId, deviceId));

		views.mac = (TextView) dashboard.findViewById(R.id.mac);
		views.mac.setOnLongClickListener(this);
		String mac = Util.getMacAddress(activity);
		views.mac.post(new ValuePosterStr(views.mac, mac));
	}

	private void refreshPixUrl() {
		views.pixUrl.setText((this.pixUrl == null) ? "" : this.pixUrl);
	}

	private void refreshChanId() {
		views.chanId.setText(String.valueOf(this.chanId));
	}

	private void refreshChanStreamId() {
		views.chanStreamId.setText(String.valueOf(this.chanStreamId));
	}

	private void refreshVisibleTime() {
		// A value of 0 means no time is known and shows N/A; otherwise the 64-bit value is split
		// by the Time helpers into year, month, day and clock fields, with year padded to four
		// digits and the others to two.
		long visibleTime = decoder.GetVisibleTime();
		if (visibleTime == 0) {
			views.visibleTime.setText(NA);
		} else {
			long sec = Time.GetSecond64(visibleTime);
			long min = Time.GetMinute64(visibleTime);
			long hour = Time.GetHour64(visibleTime);
			long day = Time.GetDay64(visibleTime);
			long month = Time.GetMonth64(visibleTime);
			long year = Time.GetYear64(visibleTime);

			views.visibleTime.setText(String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, min, sec));
		}
	}

	private void refreshResolution() {
		int w = decoder.GetVideoWidth();
		int h = decoder.GetVideoHeight();
		// the reported height is halved before display
		if (w == 0 || h == 0) {
			views.resolution.setText(NA);
		} else {
			views.resolution.setText(String.format("%d x %d", w, h / 2));
		}
	}

	private void refreshLastCCTime() {
		// Values above 1000 ms switch to seconds, e.g. 1500 becomes "1.5 s"; exactly 1000 stays as
		// "1000.0 ms", since the value is a double.
		String unit = " ms";
		double lastCCTime = decoder.GetLastCCTime();
		if (lastCCTime > 1000) {
			lastCCTime /= 1000;
			unit = " s";
		}

		if (lastCCTime == 0) {
			views.lastCCTime.setText(NA);
		} else {
			views.lastCCTime.setText(lastCCTime + unit);
		}
	}

	/**
	 * Codes 0 to 2 get names; any other code is shown as its number, e.g. 7 shows "7".
	 */
	private void refreshReceiverMode() {
		int receiverMode = decoder.GetReceiverMode();
		String receiverModeString;
		switch (receiverMode) {
			case 0:
				receiverModeString = "None";
				break;
			case 1:
				receiverModeString = "Live";
				break;
			case 2:
				receiverModeString = "Time shift";
				break;
			default:
				receiverModeString = String.valueOf(receiverMode);
		}
		views.receiverMode.setText(receiverModeString);
	}

	/**
	 * Codes 0 to 4 get names; any other code is shown as its number.
	 */
	private void refreshPlaybackStatus() {
		int playbackStatus = decoder.GetPlaybackStatus();
		String playbackStatusString;
		switch (playbackStatus) {
			case 0:
				playbackStatusString = "Default";
				break;
			case 1:
				playbackStatusString = "Live reached";
				break;
			case 2:
				playbackStatusString = "No Recording";
				break;
			case 3:
				playbackStatusString = "Timeout";
				break;
			case 4:
				playbackStatusString = "No data";
				break;

			default:
				playbackStatusString = String.valueOf(playbackStatus);
		}
		views.playbackStatus.setText(playbackStatusString);
	}

	private void refreshActiveConnects() {
		int activeConnects = decoder.GetActiveConnects();
		views.activeConnects.setText(String.valueOf(activeConnects));

	}

	private void refreshClosedConnects() {
		int closedConnects = decoder.GetClosedConnects();
		views.closedConnects.setText(String.valueOf(closedConnects));
	}

	/**
	 * Zero is taken as not yet measured; e.g. 1200 shows "1200 Kb/s".
	 */
	private void refreshAvgBitrate() {
		int avgBitrate = decoder.GetBitrate();
		if (avgBitrate == 0) {
			views.avgBitrate.setText("measuring...");
		} else {
			views.avgBitrate.setText(String.format("%d Kb/s", avgBitrate));
		}
	}

	private void refreshLinkQuality() {
		// Zero is taken as not yet measured; e.g. 85 shows "85%".
		int quality = decoder.GetLinkQuality();
		String linkQualityText = "measuring...";
		if (quality != 0) {
			linkQualityText = quality + "%";
		}
		views.linkQuality.setText(linkQualityText);
	}

	private void refreshBitrates() {
		// A null or empty list shows "measuring..."; the text is shown as given, in the monospace
		// face set in Views.
		String bitrateString = decoder.GetBitrateList();

		if (bitrateString == null || "".equals(bitrateString)) {
			views.bitrates.setText("measuring...");
		} else {
			views.bitrates.setText(bitrateString);
		}
	}

	/**
	 * A missing decoderParams leaves both boxes unchecked.
	 */
	private void initCheckBoxes() {
		boolean value = decoderParams != null && decoderParams.isLowLatencyMode();
		views.lowLatency.post(new ValuePosterBool(views.lowLatency, value));

		value = decoderParams != null && decoderParams.isMultiPipeMode();
		views.multiPipe.post(new ValuePosterBool(views.multiPipe, value));
	}

	/**
	 * Sets the box state before attaching the dashboard as listener, so the first posting does not
	 * reach onCheckedChanged and does not switch the channel.
	 */
	class ValuePosterBool implements Runnable {
		CheckBox checkBox;
		boolean value;

		public ValuePosterBool(CheckBox checkBox, boolean value) {
			this.checkBox = checkBox;
			this.value = value;
		}

		@Override
		public void run() {
			checkBox.setChecked(value);
			checkBox.setOnCheckedChangeListener(PriletraDashboard.this);
		}
	}

	class ValuePosterStr implements Runnable {
		TextView view;
		String value;

		public ValuePosterStr(TextView view, String value) {
			this.view = view;
			this.value = value;
		}

		@Override
		public void run() {
			view.setText(value);
		}
	}

	/**
	 * Builds the text from what the views currently show, not from the decoder, so it matches the
	 * last refresh; returns null when Views was never built.
	 */
	private String generateShareStr() {
		if (views == null) {
			return null;
		}

		String shareStr = null;
		shareStr = "cfg url: " + (views.config != null ? views.config.getText().toString() : "") + "\n";
		shareStr += "pix url: " + views.pixUrl.getText().toString() + "\n";
		shareStr += "device id: " + views.deviceId.getText().toString() + "\n";
		shareStr += "mac: " + views.mac.getText().toString() + "\n";

		shareStr += "channel id: " + views.chanId.getText().toString() + "\n";
		shareStr += "channel Stream id: " + views.chanStreamId.getText().toString() + "\n";
		shareStr += "play time: " + views.visibleTime.getText().toString() + "\n";
		shareStr += "Resolution: " + views.resolution.getText().toString() + "\n";
		shareStr += "last channel change delay: " + views.lastCCTime.getText().toString() + "\n";
		shareStr += "receiver mode: " + views.receiverMode.getText().toString() + "\n";
		shareStr += "playback status: " + views.playbackStatus.getText().toString() + "\n";
		shareStr += "active connects: " + views.activeConnects.getText().toString() + "\n";
		shareStr += "closed connects / reconnects: " + views.closedConnects.getText().toString() + "\n";
		shareStr += "average bitrate: " + views.avgBitrate.getText().toString() + "\n";
		shareStr += "Link Quality: " + views.linkQuality.getText().toString() + "\n";
		shareStr += "low latency: " + (views.lowLatency.isChecked() ? "on" : "off") + "\n";
		shareStr += "multi pipe: " + (views.multiPipe.isChecked() ? "on" : "off") + "\n";

		shareStr += "Bitrates: \n";
		shareStr += views.bitrates.getText().toString() + "\n";

		shareStr += "\n";

		return shareStr;
	}

	/**
	 * on checkbox change
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// With no params, a toast is shown and nothing is changed or stored.
		if (decoderParams == null) {
			Util.toast(activity, "Can not perform this action decoderParams is null.");
			return;
		}

		int id = buttonView.getId();
		// Any box other than lowLatency is taken as the multi-pipe box; in both cases the channel
		// is switched to live and the new value is passed to Util.add under its key.
		if (id == R.id.lowLatency) {
			decoderParams.setLowLatencyMode(isChecked);
			callback.switchChanToLive();
			Util.add(activity, "lowLatencyMode", isChecked);
		} else {
			decoderParams.setMultiPipeMode(isChecked);
			callback.switchChanToLive();
			Util.add(activity, "multiPipeMode", isChecked);
		}
		// The current app params, now holding the changed mode, are handed back to AppConfig.
		AppConfig.setCurrentAppParams(AppConfig.getCurrentAppParams());
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Measured so that the offset goes on from where the last drag left the window.
				orgX = (int) event.getRawX() - offsetX;
				orgY = (int) event.getRawY() - offsetY;
				break;
			case MotionEvent.ACTION_UP:
				if (view != null) {
					Util.log("action up");
					view.performClick();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// The offset is the pointer's travel since ACTION_DOWN plus the earlier offset;
				// e.g. offset 0 and down at raw x 300 gives orgX 300, and a move to 340 gives
				// offsetX 40. A later down at 500 gives orgX 460, so a move to 510 gives 50.
				offsetX = (int) event.getRawX() - orgX;
				offsetY = (int) event.getRawY() - orgY;

				// Width and height of -1 keep the popup's current size while it moves.
				dashboardDialog.update(offsetX, offsetY, -1, -1, true);
				break;
		}
		// Every touch is consumed, which is why ACTION_UP calls performClick itself.
		return true;
	}

	class Views {
		TextView config;
		/**
		 * These initializers run before the constructor body, while dashboard is already inflated;
		 * config, deviceId and mac stay null until setSomeValues fills them.
		 */
		TextView pixUrl = (TextView) dashboard.findViewById(R.id.pixUrl);
		TextView chanId = (TextView) dashboard.findViewById(R.id.chanId);
		TextView chanStreamId = (TextView) dashboard.findViewById(R.id.chanStreamId);
		TextView deviceId;
		TextView mac;

		TextView visibleTime = (TextView) dashboard.findViewById(R.id.visibleTime);
		TextView resolution = (TextView) dashboard.findViewById(R.id.resolution);
		TextView lastCCTime = (TextView) dashboard.findViewById(R.id.lastCCTime);
		TextView receiverMode = (TextView) dashboard.findViewById(R.id.receiverMode);
		TextView playbackStatus = (TextView) dashboard.findViewById(R.id.playbackStatus);
		TextView activeConnects = (TextView) dashboard.findViewById(R.id.activeConnects);
		TextView closedConnects = (TextView) dashboard.findViewById(R.id.closedConnects);
		TextView avgBitrate = (TextView) dashboard.findViewById(R.id.avgBitrate);
		TextView linkQuality = (TextView) dashboard.findViewById(R.id.linkQuality);

		CheckBox lowLatency = (CheckBox) dashboard.findViewById(R.id.lowLatency);
		CheckBox multiPipe = (CheckBox) dashboard.findViewById(R.id.multiPipe);

		TextView bitrates = (TextView) dashboard.findViewById(R.id.bitrates);

		View url;
		View log;
		View reset;
		View settings;
		View versions;
		View share;

		public Views() {
			bitrates.setTypeface(Typeface.MONOSPACE);

			settings = dashboard.findViewById(R.id.settings);
			settings.setOnClickListener(new PriletraSettings(activity, decoder, decoderParams, callback));
			url = dashboard.findViewById(R.id.url);
			url.setOnClickListener(new ConfigManager(activity, callback));
			log = dashboard.findViewById(R.id.log);
			// The log manager is also stored in the outer class, so showHide() and hide() can
			// close its view.
			logManager = new LogManager(activity, layoutInflater, rootView, dashboardDialog);
			log.setOnClickListener(logManager);
			reset = dashboard.findViewById(R.id.reset);
			reset.setOnClickListener(new ResetManager(PriletraDashboard.this));
			versions = dashboard.findViewById(R.id.versions);
			versions.setOnClickListener(new VersionManager(activity, PriletraDashboard.this, versionStringRes));
			share = dashboard.findViewById(R.id.share);
			share.setOnClickListener(PriletraDashboard.this);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Long-pressing a text view copies its current text to the clipboard; it is attached to
		// the device id and MAC views.
		if (v == null || !(v instanceof TextView)) {
			return false;
		}

		TextView view = (TextView) v;
		CharSequence chs = view.getText();
		if (chs == null) {
			return false;
		}
		String text = chs.toString();
		Util.copyTextToClipboard(activity, "Text copied", text);
		return true;
	}

	@Override
	public void onClick(View v) {
		// Only the share view has this dashboard as its click listener.
		if (activity == null) {
			return;
		}
		String shareStr = generateShareStr();
		if (shareStr != null) {
			// share it ;)
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareStr);
			activity.startActivity(Intent.createChooser(sharingIntent, "Share dashboard data..."));
		}
	}

	@Override
	public void run() {
		// Each refresh reads the decoder on the handler's thread, then queues the next pass; the
		// loop runs until hide() removes this callback.
		refreshPixUrl();
		refreshChanId();
		refreshChanStreamId();
		refreshVisibleTime();
		refreshResolution();
		refreshLastCCTime();
		refreshReceiverMode();
		refreshPlaybackStatus();
		refreshActiveConnects();
		refreshClosedConnects();
		refreshAvgBitrate();
		refreshLinkQuality();
		refreshBitrates();
		handler.postDelayed(this, REFRESH_INTERVAL);
	}

	public Activity getActivity() {
		return activity;
	}

	public DashboardCallback getCallback() {
		return callback;
	}

	/**
	 * Outside debug mode nothing is created and the static instance stays as it was.
	 */
	public static void init(Activity activity, PriletraDecoder decoder, DashboardCallback callback, int versionStringRes) {
		if (AppConfig.isDebugMode()) {
			if (priletraDashboard != null) {
				// A new instance is built for the given activity, but the channel ids and pix URL
				// set earlier are kept, so the fields do not fall back to defaults until the next
				// setChanIdsAndPix call.
				PriletraDashboard tmp = new PriletraDashboard(activity, decoder, callback, versionStringRes);
				tmp.chanId = priletraDashboard.chanId;
				tmp.chanStreamId = priletraDashboard.chanStreamId;
				tmp.pixUrl = priletraDashboard.pixUrl;
				priletraDashboard = tmp;
			} else {
				priletraDashboard = new PriletraDashboard(activity, decoder, callback, versionStringRes);
			}
		}
	}

	/**
	 * Only stores the values; the refresh loop shows them on its next pass.
	 */
	public static void setChanIdsAndPix(int chanId, int chanStreamId, String pixUrl) {
		if (priletraDashboard == null || !AppConfig.isDebugMode()) {
			return;
		}
		Util.log("setChanIds");
		priletraDashboard.chanId = chanId;
		priletraDashboard.chanStreamId = chanStreamId;
		priletraDashboard.pixUrl = pixUrl;
	}

	/**
	 * The listener is detached while setting the state, so the change does not go through
	 * onCheckedChanged, which would switch the channel and store the value again.
	 */
	public void updateLowLatencyMode(boolean status) {
		if (views == null || views.lowLatency == null) {
			return;
		}
		views.lowLatency.setOnCheckedChangeListener(null);
		views.lowLatency.setChecked(status);
		views.lowLatency.setOnCheckedChangeListener(priletraDashboard);
		Util.log("Updating LowLatencyMode state");
	}

	/**
	 * Also closes the log view before toggling, and records whether the user closed or opened the
	 * dashboard.
	 */
	public static void showHide() {
		if (!AppConfig.isDebugMode())
			return;
		if (priletraDashboard == null || priletraDashboard.dashboardDialog == null)
			return;
		if (priletraDashboard.logManager != null) {
			priletraDashboard.logManager.hide();
		}
		if (priletraDashboard.dashboardDialog.isShowing()) {
			dismissedByUser = true;
			hide();
		} else {
			dismissedByUser = false;
			show();
		}
	}

	public static void show() {
		// dismissedByUser starts true, so the dashboard stays hidden until showHide() opens it;
		// calling hide() directly leaves the flag false, so a later show() reopens it.
		if (!AppConfig.isDebugMode() || priletraDashboard == null || dismissedByUser) {
			return;
		}

		// Happens when the constructor gave up early or init() never ran.
		if (priletraDashboard.dashboardDialog == null || priletraDashboard.rootView == null) {
			if (priletraDashboard.activity == null) {
				Util.log("Activity and dashboardDialog or rootView is null !!!!");
				return;
			}

			Util.toast(priletraDashboard.activity,
					"For some reason dashboard can not be shown, please rotate device and try again, or restart app.");
			return;
		}

		// already visible
		if (priletraDashboard.dashboardDialog.isShowing()) {
			return;
		}

		// Showing is posted to the root view, so it runs on its thread after the view is ready.
		priletraDashboard.rootView.post(new DashboardPoster());
	}

	/**
	 * Reads the static instance when it runs, not when it was posted.
	 */
	static class DashboardPoster implements Runnable {

		@Override
		public void run() {
			try {
				Util.log("Showing PriletraDashboard");
				// It shows at the center, so the next drag starts from there.
				priletraDashboard.offsetX = priletraDashboard.offsetY = 0;

				priletraDashboard.dashboardDialog.showAtLocation(priletraDashboard.rootView, Gravity.CENTER, 0, 0);
				if (priletraDashboard.handler != null) {
					// Starts the refresh loop at once; the static values and checkboxes are filled
					// after the popup is shown, and any exception while showing is only logged.
					priletraDashboard.handler.post(priletraDashboard);
				}
				priletraDashboard.setSomeValues();
				priletraDashboard.initCheckBoxes();
			} catch (Exception e) {
				Util.log("Can not show Dashboard : Exception: " + e.toString());
			}
		}
	}

	public static void hide() {
		if (!AppConfig.isDebugMode()) {
			return;
		}
		if (priletraDashboard == null || priletraDashboard.dashboardDialog == null) {
			return;
		}
		if (priletraDashboard.logManager != null) {
			priletraDashboard.logManager.hide();
		}

		// The refresh callback is removed only when the popup was showing, which stops the loop
		// started in DashboardPoster.
		if (priletraDashboard.dashboardDialog.isShowing()) {
			Util.log("Hiding PriletraDashboard");

			priletraDashboard.dashboardDialog.dismiss();
			priletraDashboard.handler.removeCallbacks(priletraDashboard);
		}
	}
}
