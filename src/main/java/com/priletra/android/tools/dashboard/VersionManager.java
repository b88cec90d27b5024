/*
 * Shows a dialog listing three version strings: the player library, the app and the tools library.
 * The constructor creates the dialog before building Views, because Views looks its text views up
 * in it; init then fills them. A click on the view this listens to shows the dialog, and a long
 * click on each line goes to the dashboard as its long-click listener.
 */
package com.priletra.android.tools.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.priletra.android.tools.R;
import com.priletra.android.tools.Util;

public class VersionManager
	implements
		View.OnClickListener {

	private PriletraDashboard dashboard;
	private Activity	activity;
	private Dialog		versionDialog;

	private Views	views;

	VersionManager(Activity activity, PriletraDashboard dashboard, int appVersionStringId) {
		super();
		this.activity = activity;
		this.dashboard = dashboard;
		versionDialog = Util.create(activity, true, true, true, R.layout.build_versions);
		views = new Views();
		init(appVersionStringId);
	}

	private void init(int appVersionStringId) {
		String txt = Util.getStrFromRes(activity, R.string.PriletraAndroidPlayerLibVersionName);
		views.lib.setText(txt);
		// The app string id comes from the caller. A failed lookup is logged and leaves the app
		// line as the layout had it, while the two library lines still get filled.
		try{
			txt = Util.getStrFromRes(activity, appVersionStringId);
			views.app.setText(txt);
		} catch (Exception e){
			Util.log("can not get app version: " + e.toString());
		}
		txt = Util.getStrFromRes(activity, R.string.PriletraAndroidToolsLibVersionName);
		views.tools.setText(txt);
	}

	@Override
	public void onClick(View view) {
		if (versionDialog != null) {
			versionDialog.show();
		}
	}

	class Views {

		TextView	lib;
		TextView	app;
		TextView	tools;

		public Views() {
			lib = (TextView) versionDialog.findViewById(R.id.lib);
			lib.setOnLongClickListener(dashboard);
			app = (TextView) versionDialog.findViewById(R.id.app);
			app.setOnLongClickListener(dashboard);
			tools = (TextView) versionDialog.findViewById(R.id.tools);
			tools.setOnLongClickListener(dashboard);
		}
	}

	@Override
	protected void finalize()
			throws Throwable {
		// When the object is garbage-collected, the dialog is released through Util.clearDialog.
		super.finalize();
		Util.clearDialog(versionDialog);
	}
}
