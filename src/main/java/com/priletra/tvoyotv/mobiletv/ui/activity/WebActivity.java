/*
 * Shows a web page in a WebView with JavaScript enabled. It loads the URL passed in the intent's
 * URL extra, posting the stored user name, hash and salt as form data when all three exist. A
 * spinner shows until a page finishes loading. Navigating to the play URL resource closes the
 * screen. Pages can mark the account as deactivated through the "twokom" JavaScript object, which
 * changes what the action bar item does.
 */
package com.priletra.tvoyotv.mobiletv.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.helpers.Statics;
import com.priletra.tvoyotv.mobiletv.helpers.UserData;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;
import com.priletra.tvoyotv.mobiletv.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebActivity extends Activity {
	
	/**
	 * Set in onCreate so other code can reach the current screen through getInstance.
	 */
	private static WebActivity instance;

    private WebView webView;
    private View waiter;
    private String mainUrl;
    
    private boolean isBackPressed;

    /* Getters */

	public static WebActivity getInstance() {
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);
		
		Util.setup(this, R.layout.layout_web);
		Util.setActionBar(getActionBar());
		
		waiter = findViewById(R.id.web_weaiter);
		waiter.setVisibility(View.VISIBLE);
		
		init();
		
		// init must run first, because loadUrl uses the WebView that init finds.
		loadUrl();
	}
	
	public void loading(boolean value) {
		if (waiter != null) {
			if (value) {
				waiter.setVisibility(View.VISIBLE);
			} else {
				waiter.setVisibility(View.GONE);
			}
		}
	}

    private void init() {
    	mainUrl = getResources().getString(R.string.url_play);
    	
        webView = (WebView) findViewById(R.id.webView);
        
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Once backPress has run, every later load returns false without checking the URL.
                if (url != null && isBackPressed == false) {
                    if(url.equals(mainUrl)) {
                    	backPress();
                    } else {
                    	// The screen also closes for the play URL plus up to two extra characters.
                    	// For example, a 22-character URL containing a 20-character play URL gives
                    	// a delta of 2 and closes the screen.
                    	int delta = url.length() - mainUrl.length();
                    	if(url.contains(mainUrl) && delta <= 2) {
                    		backPress();
                    	}
                    }
                    // The superclass result is returned in either case, so the page itself still
                    // loads.
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(waiter != null) {
                    waiter.setVisibility(View.GONE);
                }
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(), "twokom");
    }
    
    private void backPress() {
        onBackPressed();
        // Set after onBackPressed, so repeated redirects to the play URL close the screen only
        // once.
        isBackPressed = true;
    }
    
    private class WebAppInterface {
    	
    	@JavascriptInterface
    	public void deactivateAccount() {
    		// Called from page script. It takes effect only when the user leaves through the
    		// action bar.
    		Statics.isAccountDeactivated = true;
    	}
    	
    }
    
    private void loadUrl() {
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            String url = extras.getString("URL");
            if (url != null) {
                if (!UserData.isAuthorisationDataEmpty()) {
                    // The values are joined as they are, under the keys u, p and s, then sent as
                    // UTF-8 bytes in a POST body.
                    String args = "u=" + UserData.getUserName() + "&";
                    args += "p=" + UserData.getHash() + "&";
                    args += "s=" + UserData.getSalt();
                    try {
                        webView.postUrl(url, args.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // If any of the three values is missing, this falls back to a plain GET.
                    webView.loadUrl(url);
                }
            }
        }
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {        
    	if (Statics.isAccountDeactivated) {
    	    // A deactivated account logs the user out through the main fragment instead of going
    	    // back.
    	    MainFragment.getInstance().logOutUser();
    	} else {
    	    onBackPressed();
    	}
        return super.onOptionsItemSelected(item);
    }
	
}
