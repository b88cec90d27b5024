/*
 * Hosts the main player screen: a container fragment, a swipe-out navigation drawer, an
 * options-menu popup and exit handling. onCreate first stores the running activity in a static
 * field, because initLanguage, openSettings and closeOldActivity reach the activity through it. It
 * then applies the saved language, sets up the layout, copies stored flags into Statics, sizes a
 * shared bitmap cache once and attaches the main fragment. The MainFragment is also kept in a
 * static field and reused across recreations unless Statics.isNewFragmentNeeded is set, which
 * onUserLeaveHint (outside sharing) and refreshActivity do. Pressing back twice while the toast is
 * visible stops the decoder and clears the static references before exiting.
 */
package com.priletra.tvoyotv.mobiletv;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.priletra.android.player.PriletraDecoder;
import com.priletra.tvoyotv.mobiletv.helpers.BitmapCash;
import com.priletra.tvoyotv.mobiletv.helpers.Pix;
import com.priletra.tvoyotv.mobiletv.helpers.Statics;
import com.priletra.tvoyotv.mobiletv.ui.activity.AboutActivity;
import com.priletra.tvoyotv.mobiletv.ui.activity.SettingsActivity;
import com.priletra.tvoyotv.mobiletv.ui.activity.WebActivity;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;
import com.priletra.tvoyotv.mobiletv.ui.fragments.SwipeFragment;
import com.priletra.tvoyotv.mobiletv.util.Util;
import com.priletra.tvoyotv.mobiletv.util.WebAsyncTask;

import java.util.Locale;

public class MainActivity extends FragmentActivity {
	private SwipeFragment	swipeFragment;
	private Dialog	menuPopup;

	private static MainActivity instance;

	private static MainFragment mainFragment;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only request code 7 is handled. It checks that the first permission is fine location and
		// that it was granted, and only logs the outcome.
		if (7 == requestCode) {
			// If the request was cancelled, result arrays are empty.
			if (permissions != null && permissions.length > 0 && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]) && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Util.log("__________________access granted in onRequestPermissionsResult_____________");
			} else {
				Util.log("__________________access do not granted in onRequestPermissionsResult!!!!!!!!!!!");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Util.log("oncreate");
		// Set before anything else because initLanguage, called below, reads preferences and
		// resources through this static reference. If it were still null there, the lookup would
		// throw and only be logged.
		instance = this;
		super.onCreate(savedInstanceState);
		FacebookSdk.sdkInitialize(getApplicationContext());
		// Runs before initApp so the locale is already updated when the layout is set up.
		initLanguage();
		initApp();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Statics.changeDir = prefs.getBoolean("changeDir", false);
		Statics.timeLine = prefs.getBoolean("timeLine", false);

		// The cache is static, so it is built once per process and survives activity recreation.
		// With a memory class of 64 the size is 64 * 1024 * 1024 / 8 = 8388608, one eighth of the
		// per-app memory class in bytes. Without an ActivityManager it falls back to 512 * 1024 =
		// 524288.
		if (Statics.bitmapCash == null) {
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager == null) {
				Statics.bitmapCash = new BitmapCash(512 * 1024);
			} else {
				int memoryClass = activityManager.getMemoryClass();
				int maxMemory = memoryClass * 1024 * 1024;
				Statics.bitmapCash = new BitmapCash(maxMemory / 8);
			}
		}
		setFragment();
	}

	@Override
	protected void onStop() {
		// Closes the menu popup so it does not outlive the stopped activity.
		Util.clearDialog(menuPopup);
		super.onStop();
		Util.log("onstop");
	}

	// facebook
	@Override
	protected void onPause() {
		super.onPause();
		// onPause and onResume pair the deactivate and activate calls of the app events logger
		// with the activity's visibility.
		AppEventsLogger.deactivateApp(this, "YOUR_FACEBOOK_APP_ID");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}

	@Override
	protected void onUserLeaveHint() {
		Util.log("onUserLeaveHint");
		// On every leave, pending Pix tasks are cancelled, its scrollToLive flag is turned off and
		// the channel switch time is reset to -1.
		Pix.cancelTasks();
		Pix pix = Pix.getInstance();
		if (pix != null) {
			pix.scrollToLive = false;
		}
		Statics.switchChanTime = -1;
		// While sharing is active, the decoder keeps running. Otherwise, in receiver mode 2 the
		// visible time is read and saved under "VIDEO_TIME_SHIFT" before the decoder stops. The
		// flags then mark that the next onCreate must build a new MainFragment.
		if (Statics.isShareActive) {
			super.onUserLeaveHint();
		} else {
			if(com.priletra.android.player.PriletraDecoder.GetReceiverMode()==2){
				com.priletra.android.tools.Util.add(this, "VIDEO_TIME_SHIFT", com.priletra.android.player.PriletraDecoder.GetVisibleTime());

			}
			Util.stopDecoder();
			Statics.userLeaveHint = true;
			Statics.isNewFragmentNeeded = true;
			super.onUserLeaveHint();
		}
	}

	private void initApp() {
		Util.setup(this, R.layout.activity_priletra_player);
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			ColorDrawable cd = new ColorDrawable(Color.WHITE);
			actionBar.setBackgroundDrawable(cd);
		}
		swipeFragment = (SwipeFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// The layout must contain both the drawer fragment and the drawer layout, since the
		// fragment is cast and used directly.
		swipeFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
	}

	private void setFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		try {
			// Reattaches the kept fragment when no fresh one is required. If that attach throws,
			// the catch falls through to the replace below with the same fragment.
			if (mainFragment != null && !Statics.isNewFragmentNeeded) {
				fragmentManager.beginTransaction().attach(mainFragment).commit();
				return;
			} else {
				Statics.isNewFragmentNeeded = false;
				mainFragment = new MainFragment();
			}
		} catch (Exception e) {
		}

		// Reached when a new fragment was created. replace swaps out whatever sits in the
		// container.
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.container, mainFragment).commit();
	}

	private class MenuClickListener
			implements
			View.OnClickListener {
		public void onClick(View v) {
			// Forwards the clicked view's id, so the popup's item views must carry the ids that
			// selectMenuItem switches on.
			selectMenuItem(v.getId());
		}
	}

	private void selectMenuItem(int id) {
		// Web items open a link read from string resources through startWebView, and log out goes
		// to the current MainFragment instance. The popup is closed after every click, including
		// unknown ids.
		switch (id) {
			case R.id.action_user_menu:
				openSettings();
				break;

			case R.id.menu_tariffs:
				startWebView(Util.getStrFromResById(this, R.string.menu_tariffs_link), this);
				break;
			case R.id.menu_my_profile:
				startWebView(Util.getStrFromResById(this, R.string.menu_my_profile_link), this);
				break;
			case R.id.menu_service_Regulations:
				startWebView(Util.getStrFromResById(this, R.string.menu_service_Regulations_link), this);
				break;
			case R.id.menu_about:
				startActivity(new Intent(this, AboutActivity.class));
				break;
			case R.id.menu_deactivate_account:
				startWebView(Util.getStrFromResById(this, R.string.menu_deactivate_account_link), this);
				break;
			case R.id.menu_log_out:
				logOut(MainFragment.getInstance());
				break;
			default:
				break;
		}
		Util.clearDialog(menuPopup);
	}

	private void logOut(MainFragment mainFragment) {
		if (mainFragment != null) {
			mainFragment.logOutUser();
		}
	}

	// is called once on activity creation
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.priletra_player, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// choose menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_user_menu) {
			showMenuPopup();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When a gesture detector exists, the event is still dispatched to the views, but the
		// detector's result becomes the return value, so a view consuming the touch does not
		// decide it.
		GestureDetector gestureDetector = MainFragment.getGestureDetector();
		if (gestureDetector != null) {
			super.dispatchTouchEvent(ev);
			return gestureDetector.onTouchEvent(ev);
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	// two tap on back will exit
	@Override
	public void onBackPressed() {
		// A second back press while the toast from the first is still shown exits. The decoder is
		// stopped, the static fragment and activity references are cleared so a later launch
		// starts fresh, and the web session is closed. Otherwise the toast is shown as the prompt.
		if (MainFragment.getBackToast().getView().isShown()) {
			Util.stopDecoder();
			Util.log("post stopDecoder in onBackPressed");
			mainFragment = null;
			instance = null;
			WebAsyncTask.closeSession();
			MainFragment.getBackToast().cancel();
			Statics.userLeaveHint = false;
			super.onBackPressed();
			return;
		} else {
			try {
				((TextView) ((LinearLayout) MainFragment.getBackToast().getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
			} catch (Exception e) {
			}
			MainFragment.getBackToast().show();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive sticky mode exists from KitKat on. The flags are applied again each time a
		// landscape window regains focus, hiding the status and navigation bars while keeping the
		// layout stable.
		if (Util.isLandscapeMode(this) && hasFocus) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Window window = getWindow();
				if (window != null) {
					View decorView = window.getDecorView();
					if (decorView != null) {
						decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
					}
				}
			}
		}
	}

	public void startWebView(String starturl, Activity activity) {
		// Does nothing without a MainFragment instance. Without a network connection an error
		// popup is shown on the given activity; otherwise WebActivity opens with the link in the
		// "URL" extra.
		MainFragment fragment = MainFragment.getInstance();
		if (fragment != null) {
			if (!fragment.isNetworkConnected()) {
				Util.showErrorPopup(activity, Util.getStrFromResById(activity, R.string.s_internet_neede));
			} else {
				Intent i = new Intent(this.getBaseContext(), WebActivity.class);
				i.putExtra("URL", starturl);
				startActivity(i);
			}
		}
	}

	public void showMenuPopup() {

		// Clears any previous popup so only one exists, then builds a fresh one on each call.
		Util.clearDialog(menuPopup);
		menuPopup = Util.create(this, true, true, R.layout.menu_view);

		TextView tvSettings = (TextView) menuPopup.findViewById(R.id.action_settings_icon);
		TextView tvAbout = (TextView) menuPopup.findViewById(R.id.menu_about_icon);
		TextView tvTariffs = (TextView) menuPopup.findViewById(R.id.menu_tariffs_icon);
		TextView tvMyProfile = (TextView) menuPopup.findViewById(R.id.menu_my_profile_icon);
		TextView tvServiceRegulations = (TextView) menuPopup.findViewById(R.id.menu_service_Regulations_icon);
		TextView tvDeactivateAccount = (TextView) menuPopup.findViewById(R.id.menu_deactivate_account_icon);
		TextView tvLogOut = (TextView) menuPopup.findViewById(R.id.menu_log_out_icon);
		Util.setFont(tvSettings, this, 2);
		Util.setFont(tvAbout, this, 2);
		Util.setFont(tvTariffs, this, 2);
		Util.setFont(tvMyProfile, this, 2);
		Util.setFont(tvServiceRegulations, this, 2);
		Util.setFont(tvDeactivateAccount, this, 2);
		Util.setFont(tvLogOut, this, 2);

		WindowManager.LayoutParams wmlp = menuPopup.getWindow().getAttributes();
		// Anchors the popup to the top right, shifted down by the action bar height so it sits
		// below the bar.
		wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
		ActionBar actionBar = this.getActionBar();

		wmlp.y = actionBar.getHeight();

		MenuClickListener mcl = new MenuClickListener();
		menuPopup.findViewById(R.id.action_user_menu).setOnClickListener(mcl);
		menuPopup.findViewById(R.id.menu_about).setOnClickListener(mcl);

		View menuTariffs = menuPopup.findViewById(R.id.menu_tariffs);
		menuTariffs.setOnClickListener(mcl);
		View menuMyProfile = menuPopup.findViewById(R.id.menu_my_profile);
		menuMyProfile.setOnClickListener(mcl);

		menuPopup.findViewById(R.id.menu_service_Regulations).setOnClickListener(mcl);
		View menuDeactivateAccount = menuPopup.findViewById(R.id.menu_deactivate_account);
		menuDeactivateAccount.setOnClickListener(mcl);

		View logOut = menuPopup.findViewById(R.id.menu_log_out);
		logOut.setOnClickListener(mcl);
		// The log-out item is made visible only when logged in; otherwise it keeps the visibility
		// set in the layout.
		if (Statics.isLoggedIn) logOut.setVisibility(View.VISIBLE);

		menuPopup.show();
		if (swipeFragment != null) {
			swipeFragment.closeSwipeFragment();
		}
	}

	public void refreshActivity() {
		// Marks that a new MainFragment is needed, so the restarted activity builds one instead of
		// reattaching the kept one. The activity restarts with the same intent.
		Statics.isNewFragmentNeeded = true;
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	public static void openSettings() {
		// Static entry point that needs a stored instance. It does nothing when none is stored.
		if (instance != null) {
			Intent settingsIntent = new Intent(instance, SettingsActivity.class);
			instance.startActivity(settingsIntent);
		}
	}

	public static void closeOldActivity() {
		if (instance != null) instance.finish();
	}

	/**
	 * Reads APP_LANGUAGE with a default of 1. The value 1 selects "ru" and any other value selects
	 * "en", then the resource configuration is updated. Failures, including a null instance, are
	 * logged and leave the locale unchanged.
	 */
	public static void initLanguage() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
			int lang = prefs.getInt("APP_LANGUAGE", 1);
			Resources res = Util.getResources(instance);
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = new Locale(lang == 1 ? "ru" : "en");
			res.updateConfiguration(conf, dm);
		} catch (Exception e) {
			Util.log(e.toString());
		}

	}

	/**
	 * Returns the activity stored by onCreate, or null after a back-press exit.
	 */
	public static MainActivity getInstance() {
		return instance;
	}

}
