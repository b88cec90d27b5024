/*
 * Lets the user pick the app language and the video quality. Each choice is saved at once in
 * default shared preferences under APP_LANGUAGE and VIDEO_QUALITY. A language change reapplies the
 * language, rebuilds the layout and listeners, and flips a shared flag that decides whether
 * leaving restarts the main activity. On destroy, it detaches view backgrounds and requests
 * garbage collection.
 */
package com.priletra.tvoyotv.mobiletv.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.priletra.tvoyotv.mobiletv.MainActivity;
import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.helpers.Statics;
import com.priletra.tvoyotv.mobiletv.util.Util;

public class SettingsActivity extends Activity {
	
	private SharedPreferences prefs;
	
	/**
	 * These mirror the saved codes: language 1 or 2, quality 1 to 3. Both default to 1.
	 */
	private static int lang = 1;
	private static int maxq = 1;
	
	boolean isConnsDirty = false;
	boolean isBitrateDirty = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MainActivity.initLanguage();
		
		Util.setup(this, R.layout.layout_setting);
		Util.setActionBar(getActionBar());
		
		initControls();
	}
	
	private void initControls() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroupLanguage);
		lang = prefs.getInt("APP_LANGUAGE", 1);
		// A stored 1 selects radioGeo and any other value selects radioEng. Checking before the
		// listener is attached keeps this from counting as a change.
		if(lang == 1) {
			radioGroup.check(R.id.radioGeo);
		}else {
			radioGroup.check(R.id.radioEng);
		}
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Each change flips the flag. Switching away and back (1, 2, 1) therefore leaves
				// it false, and no restart follows.
				if (Statics.isLanguageChanged) {
				    Statics.isLanguageChanged = false;
				} else {
				    Statics.isLanguageChanged = true;
				}
	            if (checkedId == R.id.radioGeo) {
	                lang = 1;
	            } else {
	                lang = 2;
	            }
	            SettingsActivity.this.prefs.edit().putInt("APP_LANGUAGE", lang).commit();
	            
	            MainActivity.initLanguage();
	            // The new views replace the old ones, so initControls must run again to check the
	            // saved choices and attach fresh listeners.
	            SettingsActivity.this.setContentView(R.layout.layout_setting);
	            SettingsActivity.this.initControls();
	            
			}
		});
		
		
		radioGroup = (RadioGroup) findViewById(R.id.radioGroupQuality);
		maxq = prefs.getInt("VIDEO_QUALITY", 1);
		// 1 is auto, 2 is low and anything else is high.
		if(maxq == 1) {
			radioGroup.check(R.id.radioAuto);
		}else if(maxq == 2) {
			radioGroup.check(R.id.radioLow);
		}else {
			radioGroup.check(R.id.radioHigh);
		}
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				if(checkedId == R.id.radioHigh) {
					maxq = 3;
				}else if(checkedId == R.id.radioLow) {
					maxq = 2;
				}else {
					maxq = 1;
				}
				// commit writes synchronously, so the value is stored before the screen can close.
				SettingsActivity.this.prefs.edit().putInt("VIDEO_QUALITY", maxq).commit();
				
			}
		});
		
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// After a net language change, the main activity is replaced with a new one and this
		// screen finishes, instead of just going back.
		if (!Statics.isLanguageChanged) {
            onBackPressed();
	    } else {
			Statics.isNewFragmentNeeded = true;
			Intent i = new Intent(this, MainActivity.class);
			MainActivity.closeOldActivity();
			startActivity(i);
			finish();
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unbindDrawables(findViewById(R.id.relativeLayout1));
		unbindDrawables(findViewById(R.id.radioGroupLanguage));
		unbindDrawables(findViewById(R.id.radioGeo));
		unbindDrawables(findViewById(R.id.radioEng));
		
		unbindDrawables(findViewById(R.id.relativeLayout2));
		unbindDrawables(findViewById(R.id.radioGroupQuality));
		unbindDrawables(findViewById(R.id.radioLow));
		unbindDrawables(findViewById(R.id.radioHigh));
		unbindDrawables(findViewById(R.id.radioAuto));
		
		System.gc();
	}
	
	private void unbindDrawables(View v) {
	    if (v != null) {
	    	Drawable bgDrawable = v.getBackground();
	        if (bgDrawable != null) {
	            bgDrawable.setCallback(null);
	            // Only views with a background reach the cast. For views that are not groups, the
	            // cast throws and the exception is ignored.
	            try {
	            	((ViewGroup) v).removeAllViews();
	            } catch(Exception ex) {
	            }
	        }
	    }
	}
	
}
