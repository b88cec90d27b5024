/*
 * Shows a settings dialog where the user picks a server profile and edits the connection count and
 * maximum bitrate, then applies only what changed. A view wired to onClick opens the dialog, and
 * setValues fills it from the current DecoderParams while saving the shown text and the spinner
 * index as snapshots. Text watchers and the spinner listener compare edits against those snapshots
 * and set three change flags. Pressing done reads the flags. A server or connection change
 * rebuilds the decoder params and restarts the player, while a bitrate-only change just updates
 * and stores the bitrate.
 */
package com.priletra.android.tools.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.priletra.android.player.DecoderParams;
import com.priletra.android.player.PriletraDecoder;
import com.priletra.android.tools.AppConfig;
import com.priletra.android.tools.AppParams;
import com.priletra.android.tools.R;
import com.priletra.android.tools.Util;

import java.util.List;

public class PriletraSettings
	implements
		View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Text shown when the dialog was last filled. The watchers compare each field against it to
	 * decide whether the value changed.
	 */
	private String			currentConnections;
	private String			currentBitrate;

	private boolean			isConnectionsChanged;
	private boolean			isBitrateChanged;

	private boolean			isServerChanged;

	/**
	 * Spinner position of the active profile when the dialog was filled. onItemSelected compares
	 * new selections against it.
	 */
	private int				currentServerIndex;

	/**
	 * Params that the apply steps edit. They are replaced by the selected profile's params when
	 * that profile has them.
	 */
	private DecoderParams	decoderParams;

	private Dialog			settings;
	private Views			views;
	private Activity		activity;
	private DashboardCallback	callback;

	PriletraSettings(Activity activity, PriletraDecoder priletraDecoder, DecoderParams decoderParams,
			DashboardCallback callback) {
		super();
		this.activity = activity;
		this.decoderParams = decoderParams;
		this.callback = callback;
		settings = Util.create(activity, true, true, true, R.layout.settings);
		views = new Views(settings);
	}

	@Override
	public void onClick(View v) {
		// A click on any view other than done opens the dialog and refills it from the current
		// params.
		if (v.getId() == R.id.done) {
			settings.dismiss();

			// The full restart path also applies the bitrate. The bitrate is set on its own,
			// without a restart, only when neither the server nor the connections changed.
			if (isServerChanged || isConnectionsChanged) {
				reconfigDecoder();
			} else if (isBitrateChanged) {
				setMaxBitrate();
			}
		} else {
			if (settings != null) {
				settings.show();
				setValues();
			}
		}
	}

	private void reconfigDecoder() {
		// Invalid input ends this sequence before the decoder is stopped, so playback goes on. The
		// player restarts only when both bitrate and connections parse.
		useSelectedServerParams();
		if (!setMaxBitrate()) {
			if (!changeConnections()) {
				PriletraDecoder.StopPriletraOTT();
				PriletraDecoder.setParams(decoderParams);
				callback.restartPlayer();
			}
		}
	}

	/**
	 * Looks up the profile by the spinner's displayed text. If that name has no profile, or the
	 * profile has no decoder params, the current params stay in use.
	 */
	private void useSelectedServerParams() {
		TextView selectedView = (TextView) views.servers.getSelectedView();
		String key = selectedView.getText().toString();
		AppParams appParams = AppConfig.getAppParams(key);
		if (appParams != null) {
			DecoderParams decoderParams = appParams.getDecoderParams();
			if (decoderParams != null) {
				this.decoderParams = decoderParams;
				AppConfig.setCurrentAppParams(appParams);
			}
		}
	}

	/**
	 * Returns true on error, as setMaxBitrate does. An empty field reads as 0 and is raised to the
	 * minimum by the clamp.
	 */
	private boolean changeConnections() {
		boolean hasError = false;
		int val = getValue(views.connections);
		if (val < 0) {
			Util.toast(activity, "Enter correct number value for connectios");
			hasError = true;
		} else {
			//aqua ips count can't be less than 2 and bigger than 32
			val = Math.min(Math.max(PriletraDecoder.MIN_CONNECTIONS, val), PriletraDecoder.MAX_CONNECTIONS);
			List<String> aquaIps = decoderParams.getAquaIps();
			// The IP list is resized to the count. Surplus entries are removed from the end, and
			// missing ones are filled by repeating the last entry, so [a, b, c] set to 5 becomes
			// [a, b, c, c, c]. The list returned by getAquaIps is edited in place, and the count
			// is stored under "aquaIps" only when the size changed.
			if (val != aquaIps.size()) {
				if (val < aquaIps.size()) {
					int removeCount = aquaIps.size() - val;
					for (int i = 0; i < removeCount; ++i) {
						aquaIps.remove(aquaIps.size() - 1);
					}
				} else {
					int count = val - aquaIps.size();
					for (int i = 0; i < count; ++i) {
						aquaIps.add(aquaIps.get(aquaIps.size() - 1));
					}
				}
				Util.add(activity, "aquaIps", val);
			}
		}
		return hasError;
	}

	/**
	 * Returns true when the field holds a negative or unparsable number. Otherwise it writes the
	 * value into the params and stores it under "maxBitrate". An empty field yields 0, which is
	 * applied.
	 */
	private boolean setMaxBitrate() {
		boolean hasError = false;
		int val = getValue(views.maxBitrate);
		if (val < 0) {
			Util.toast(activity, "Enter correct number value for MaxBitrate");
			hasError = true;
		} else {
			decoderParams.setMaxBitrate(val);
			Util.add(activity, "maxBitrate", val);
		}
		return hasError;
	}

	/**
	 * Maps field text to an int. A missing field or empty text gives 0, and text that fails to
	 * parse (letters, or a number beyond int range) gives -1. Parsed text is returned as is, so
	 * "-5" gives -5, and callers treat any negative result as invalid input.
	 */
	private int getValue(EditText et) {
		int val = 0;
		if (et != null) {
			String s = et.getText().toString();
			if (s != null && !"".equals(s)) {
				val = -1;
				try {
					val = Integer.valueOf(s);
				} catch (NumberFormatException e) {
					//do nothing
				}
			}
		}
		return val;
	}

	private void initSpinner() {
		if (views.servers != null) {
			ArrayAdapter<String> adapter;
			adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
					AppConfig.getAppParamNames());
			adapter.setDropDownViewResource(R.layout.servers);
			views.servers.setAdapter(adapter);
			// The index is recorded before setSelection so the selection event this causes
			// compares equal and leaves isServerChanged false.
			String key = AppConfig.getCurrentAppParams().getName();
			currentServerIndex = AppConfig.getAppParamNames().indexOf(key);
			views.servers.setSelection(currentServerIndex);
		}
	}

	private void setValues() {
		initSpinner();
		int val = decoderParams.getAquaIpsCount();
		// The snapshot is set before setText because setText fires the watcher, which then sees
		// equal text and clears isConnectionsChanged.
		currentConnections = String.valueOf(val);
		views.connections.setText(currentConnections);
		// Puts the cursor at the end of the filled-in text.
		views.connections.setSelection(currentConnections.length());
		val = decoderParams.getMaxBitrate();
		currentBitrate = String.valueOf(val);
		views.maxBitrate.setText(currentBitrate);
		views.maxBitrate.setSelection(currentBitrate.length());
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Selecting the original profile again clears the flag.
		isServerChanged = (currentServerIndex != position);
		
		if(parent != null){
			TextView selectedView;
			// The first child is the view showing the selected item; it is recolored white. A
			// child that is not a TextView is skipped through the caught cast failure.
			View childAt = parent.getChildAt(0);
			if(childAt != null){
				try{
					selectedView = (TextView) childAt;
				    int color = Util.getColorFromRes(activity, android.R.color.white);
					selectedView.setTextColor(color);
				} catch (ClassCastException e) {
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Holds the dialog's widgets and wires their listeners back to the outer class. The layout
	 * must contain every id looked up here, since each result is used without a null check.
	 */
	class Views {

		EditText	connections;
		EditText	maxBitrate;
		Spinner		servers;
		View		done;

		public Views(Dialog settings) {
			servers = (Spinner) settings.findViewById(R.id.servers);
			servers.setOnItemSelectedListener(PriletraSettings.this);
			connections = (EditText) settings.findViewById(R.id.connections);
			connections.addTextChangedListener(new ConnectionsTextWatcher());
			maxBitrate = (EditText) settings.findViewById(R.id.maxBitrate);
			maxBitrate.addTextChangedListener(new MaxBitrateTextWatcher());
			done = settings.findViewById(R.id.done);
			done.setOnClickListener(PriletraSettings.this);
		}

		class ConnectionsTextWatcher
			implements
				TextWatcher {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Reads the field itself rather than the argument. Typing back the original text
				// clears the flag.
				Editable currentConnectionValue = views.connections.getText();
				if (currentConnectionValue == null) {
					isConnectionsChanged = false;
				} else {
					isConnectionsChanged = !currentConnectionValue.toString().equals(currentConnections);
				}
			}
		}

		class MaxBitrateTextWatcher
			implements
				TextWatcher {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same comparison as for connections, against the bitrate snapshot.
				Editable maxBitrateValue = views.maxBitrate.getText();
				if (maxBitrateValue == null) {
					isBitrateChanged = false;
				} else {
					isBitrateChanged = !maxBitrateValue.toString().equals(currentBitrate);
				}
			}
		}
	}
}
