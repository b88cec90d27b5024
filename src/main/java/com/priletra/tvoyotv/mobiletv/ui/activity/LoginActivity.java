/*
 * Collects a user name and password and checks that both are non-blank. It stores the password as
 * an MD5 hash in static fields and asks the main fragment to log in, locking the buttons
 * meanwhile. Static state (the instance, the credentials and the save flag) lets other code read
 * the credentials and call showError or closeOldActivity on the live screen. showError undoes the
 * lock and shows the error block, which hides again on the next edit. Registration and password
 * recovery open the URL held in each view's tag in a browser, once connectivity is confirmed.
 */
package com.priletra.tvoyotv.mobiletv.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priletra.tvoyotv.mobiletv.MainActivity;
import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.helpers.Statics;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;
import com.priletra.tvoyotv.mobiletv.util.Util;

public class LoginActivity extends Activity {
	
	/**
	 * Set in onCreate and never cleared here, so static callers reach the most recently created
	 * screen.
	 */
	private static LoginActivity instance;
	
	private View authorisation;
	private View registration;
	
	private TextView restorePassword;
	
	private Dialog hintPopup;
	
	/**
	 * Shared statically so other code can read them after the login click fills them. After a
	 * login attempt, password holds the hash, not the typed text.
	 */
	private static String userName;
	private static String password;
	
	/**
	 * The login click only ever sets this to true; nothing in this class sets it back to false.
	 */
	private static boolean isSaveDataSelected;
	
	private LinearLayout userNameLayout;
	private LinearLayout passwordLayout;
	
	private View loginErrorLayout;
	
	/**
	 * True from the login request until showError. While true, it blocks the action bar's back.
	 */
	private boolean isSkipDisabled;
	
	/* Static Getters */
	
	public static LoginActivity getInstance() {
		return instance;
	}
	
	/**
	 * @param userName the userName to set
	 */
	public static void setUserName(String userName) {
		LoginActivity.userName = userName;
	}

	/**
	 * @param password the password to set
	 */
	public static void setPassword(String password) {
		LoginActivity.password = password;
	}
	
    /**
     * True if either field is null, which the click handler also sets when a field was blank.
     */
    public static boolean isCredentialsEmpty() {
        if (userName == null || password == null) {
            return true;
        }
        return false;
    }

	
	/**
	 * @return the userName
	 */
	public static String getUserName() {
		return userName;
	}

	/**
	 * @return the password
	 */
	public static String getPassword() {
		return password;
	}

	/**
	 * @return the isSaveDataSelected
	 */
	public static boolean isSaveDataSelected() {
		return isSaveDataSelected;
	}

	/**
	 * @param isSaveDataSelected the isSaveDataSelected to set
	 */
	public static void setSaveDataSelected(boolean isSaveDataSelected) {
		LoginActivity.isSaveDataSelected = isSaveDataSelected;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the static hooks can reach this screen from the very
		// start.
		instance = this;
		
		super.onCreate(savedInstanceState);
		
		MainActivity.initLanguage();
		
		Util.setup(this, R.layout.layout_login);
		
		Util.setActionBar(getActionBar());
		
		// find views
		
		authorisation = findViewById(R.id.login_authorisation);
		authorisation.setOnClickListener(new AuthorisationClickListener());
		
		registration = findViewById(R.id.login_registration);
		// RegistRestoreClicks reads its target URL from the tag, so each view it serves must carry
		// one.
		registration.setTag("http://provider.example/activation_app.html");
		RegistRestoreClicks registRestoreClicks = new RegistRestoreClicks();
		registration.setOnClickListener(registRestoreClicks);
		
		restorePassword = (TextView) findViewById(R.id.login_restore_password);
		restorePassword.setTag(getString(R.string.url_password_recover));
		restorePassword.setOnClickListener(registRestoreClicks);
		Util.underlineText(restorePassword);
		
		// init hints

		initHints();
		
	}
	
	private void initHints() {
		
		TextView userHint = (TextView) findViewById(R.id.user_hint);
		Util.setFont(userHint, LoginActivity.this, 2);
		HintClickListener hintClickListener = new HintClickListener();
		userHint.setOnClickListener(hintClickListener);
		
		TextView passHint = (TextView) findViewById(R.id.pass_hint);
		Util.setFont(passHint, LoginActivity.this, 2);
		passHint.setOnClickListener(hintClickListener);
		
		Util.setFont(((TextView)findViewById(R.id.user_icon)), LoginActivity.this, 2);
		Util.setFont(((TextView)findViewById(R.id.password_icon)), LoginActivity.this, 2);
	}
	
	private class HintClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Any open hint is dismissed before the next one is shown, so only one hint dialog
			// stays referenced.
			animButtonClick(v);
			Util.clearDialog(hintPopup);
			hintPopup = Util.showHintPopup(LoginActivity.this, v);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Clears the deactivated flag, replaces any running main activity with a fresh one and
		// finishes this screen.
		Statics.isAccountDeactivated = false;
		
		MainActivity.closeOldActivity();
		Intent mainActivityIntent = new Intent(this, MainActivity.class);
		startActivity(mainActivityIntent);
		
		this.finish();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// While the controls are disabled, the action bar item does nothing beyond calling the
		// superclass.
		if (!isSkipDisabled) {
		    onBackPressed();
		}
	    return super.onOptionsItemSelected(item);
	}

	private class RegistRestoreClicks implements View.OnClickListener {
    	@Override
        public void onClick(View v) {
    	    // Without a network, an error popup is shown and nothing opens.
    	    if (!isConnected()) {
                return;
            }
            animButtonClick(v);
            String url = (String) v.getTag();
            
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse( url)) ;
            startActivity(intent);
        }
    }
    
    private class AuthorisationClickListener implements View.OnClickListener {
    	@Override
        public void onClick(View v) {
    	    if (!isConnected()) {
                return;
            }
    	    // Order matters here: connectivity check, hide keyboard, check the user name, and read
    	    // the password only once the user name is non-empty.
    	    hideKeyboard();
            animButtonClick(v);
            
            // A new watcher is attached on every click. It resets the red outlines and hides the
            // error block as the user types.
            TextChangedListener textChangedListener = new TextChangedListener();
            
            EditText userNameEditText = (EditText) findViewById(R.id.login_usaer_name_edit_text);
        	userNameEditText.addTextChangedListener(textChangedListener);
            userName = userNameEditText.getText().toString();
            userNameLayout = (LinearLayout) findViewById(R.id.login_user_name_layout);
            passwordLayout = (LinearLayout) findViewById(R.id.login_password_layout);
            // A blank user name is stored as null and its outline turns red. The password is left
            // unread and no login is attempted.
            if ("".equals(userName)) {
            	userName = null;
            	userNameLayout.setBackgroundResource(R.drawable.login_layout_shape_red);
            } else {
            	EditText passwordEditText = (EditText) findViewById(R.id.login_password_edit_text);
            	passwordEditText.addTextChangedListener(textChangedListener);
            	password = passwordEditText.getText().toString();
            	// A blank password likewise becomes null and its outline turns red.
            	if ("".equals(password)) {
            		password = null;
            		passwordLayout.setBackgroundResource(R.drawable.login_layout_shape_red);
            	} else {
            		// The hash replaces the typed text in the shared field before the fragment
            		// logs in.
            		password = com.priletra.android.tools.Priletra.getMD5Encode(password);
            		CheckBox saveData = (CheckBox) findViewById(R.id.login_save_data);
            		if (saveData.isChecked()) {
            			isSaveDataSelected = true;
            		}
            		// Set before the fragment check, so it is true even when no main fragment
            		// exists and no login is sent.
            		Statics.firstTimeLogIn = true;
                    MainFragment mainFragment = MainFragment.getInstance();
            		// Without a live main fragment, no login starts and the controls stay enabled.
            		if (mainFragment != null) {
            			findViewById(R.id.login_progress_bar).setVisibility(View.VISIBLE);
                        Statics.notificationClosedByUser = false;
                        Statics.isAccountDeactivated = false;
            			mainFragment.loginUser();
            			// Locks the three buttons and the action bar back until showError
            			// re-enables them.
            			disableControls(authorisation, registration, restorePassword);
            		}
            	}
    		}
        }
    }
    
    /**
     * Returns true only when connected. Otherwise it shows the no-internet popup and returns
     * false.
     */
    private boolean isConnected() {
        boolean res = false;
        boolean connectionState = com.priletra.android.tools.Util.isNetworkConnected(LoginActivity.this);
        if (connectionState) {
            res = true;
        } else {
            Util.showErrorPopup(LoginActivity.this, Util.getStrFromResById(LoginActivity.this, R.string.s_internet_neede));
        }
        return res;
    }

    private class TextChangedListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Both layouts are null until the first login click; fieldCheckAction skips them then.
			fieldCheckAction(userNameLayout);
			fieldCheckAction(passwordLayout);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// The error block is hidden once and then forgotten, so later keystrokes do nothing
			// here until showError sets it again.
			if (loginErrorLayout != null) {
				loginErrorLayout.setVisibility(View.GONE);
				loginErrorLayout = null;
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
		private void fieldCheckAction(LinearLayout layout) {
			if (layout != null) {
				layout.setBackgroundResource(R.drawable.login_layout_shape);
			}
		}
    	
    }
    
    private void startWebView(int urlId) {
    	MainActivity priletraPlayer = MainActivity.getInstance();
    	
    	if(priletraPlayer != null) {
    		String url = Util.getStrFromResById(LoginActivity.this, urlId);
    		priletraPlayer.startWebView(url, LoginActivity.this);
    	}
    }

	private void animButtonClick(View v) {
		Animation ani = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	    v.startAnimation(ani);
	}
	
	@Override
	protected void onStop() {
		// Dismisses a hint left open so it does not outlive the visible screen.
		Util.clearDialog(hintPopup);
		super.onStop();
	}
	
	public static void closeOldActivity() {
		if(instance != null) {
			instance.finish();
		}
	}

	/**
	 * Called from outside after a failed login. It hides the progress bar, shows the error block,
	 * remembers it for the text watcher and unlocks the controls.
	 */
	public static void showError() {
		if(instance != null) {
	    	instance.findViewById(R.id.login_progress_bar).setVisibility(View.GONE);
	    	instance.loginErrorLayout = instance.findViewById(R.id.login_error);
	    	TextView loginIcon = ((TextView)instance.findViewById(R.id.login_error_icon));
	    	Util.setFont(loginIcon, instance, 2);
	    	instance.loginErrorLayout.setVisibility(View.VISIBLE);
	    	instance.enableControls(instance.authorisation, instance.registration, instance.restorePassword);
		}
    }
	
	/**
	 * Also sets isSkipDisabled, which onOptionsItemSelected checks.
	 */
	private void disableControls(View ... views) {
	    for (View view : views) {
	        view.setEnabled(false);
	    }
	    isSkipDisabled = true;
	}
	
	private void enableControls(View ... views) {
        for (View view : views) {
            view.setEnabled(true);
        }
        isSkipDisabled = false;
    }
	
	private void hideKeyboard() {
	    InputMethodManager inMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            // HIDE_NOT_ALWAYS leaves open a keyboard that the user opened explicitly.
            inMgr.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}
}
