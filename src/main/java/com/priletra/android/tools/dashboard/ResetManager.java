/*
 * Confirms and performs a config reset. A click on the attached view shows a yes/no dialog.
 * Confirming clears stored decoder settings and the config URL preference, then asks the dashboard
 * callback to restart the app. The dialog is built only when a dashboard with a non-null activity
 * is given.
 */
package com.priletra.android.tools.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.priletra.android.tools.Util;

public class ResetManager
	implements
		View.OnClickListener,
		DialogInterface.OnClickListener {

	private AlertDialog alertDialog;
	private Activity activity;
	private DashboardCallback callback;
	
	ResetManager(PriletraDashboard dashboard) {
		super();
		if(dashboard != null){
			activity = dashboard.getActivity();
			if(activity != null){
				callback = dashboard.getCallback();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Shure about config reset ?");
				builder.setPositiveButton("Yes", this);
				builder.setNegativeButton("No", new DialogDismiss());
				alertDialog = builder.create();
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Handles "Yes". The dismiss is wrapped so a failure there does not stop the reset.
		// "appConfigUrlPrefs" is cleared only here, not by the static reset.
		try{
			alertDialog.dismiss();
		} catch (Exception ignore) {
		}
		reset(activity);
			
		Util.remove(activity, "appConfigUrlPrefs");
			
		if(callback != null){
			callback.restartApp();
		}
	}

	@Override
	public void onClick(View v) {
		alertDialog.show();
	}
	
	/**
	 * Removes the five stored decoder keys and does nothing for a null activity. It can be called
	 * without an instance.
	 */
	public static void reset(Activity activity) {
		if (activity != null) {
			Util.remove(activity, "lowLatencyMode");
			Util.remove(activity, "multiPipeMode");
			Util.remove(activity, "aquaIps");
			Util.remove(activity, "maxBitrate");
			Util.remove(activity, "decoderParams");

		}
	}
	
	/**
	 * Handles "No" by closing the dialog; exceptions from dismiss are ignored.
	 */
	class DialogDismiss
		implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (alertDialog != null) {
				try{
					alertDialog.dismiss();
				} catch (Exception ignore) {
				}
			}
		}
	}
}
