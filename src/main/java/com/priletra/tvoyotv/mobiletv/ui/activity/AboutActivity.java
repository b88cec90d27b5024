/*
 * Shows the about screen. It applies the saved language and layout, labels the app and library
 * versions from string resources, and makes the link view open a browser. The link's URL travels
 * on the view tag, so the click listener decides its action from that tag alone. The action bar
 * item simply goes back.
 */
package com.priletra.tvoyotv.mobiletv.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.priletra.tvoyotv.mobiletv.MainActivity;
import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.util.Util;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MainActivity.initLanguage();
		
		Util.setup(this, R.layout.layout_about);

        Util.setActionBar(getActionBar());
		
		init();
	}
	
	private void init() {
		View priletra_link = findViewById(R.id.priletra_link);
		AboutClickListener aboutClickListener = new AboutClickListener();
		// The layout may lack the link. The tag must be set before any click, since the listener
		// reads nothing else.
		if(priletra_link != null) {
			priletra_link.setTag(Util.getStrFromResById(this, R.string.priletra_link));
			priletra_link.setOnClickListener(aboutClickListener);
		}
		
		TextView versionView = (TextView) findViewById(R.id.version_name);
		// The library version is filled in only when the app version view exists, because its
		// lookup is nested inside this check.
		if(versionView != null) {
			versionView.setText("APP version: " + Util.getStrFromResById(this, R.string.APPVersionName));
		
			TextView libVersionView = (TextView) findViewById(R.id.version_lib);
			if(libVersionView != null) {
				libVersionView.setText("Lib version: " + Util.getStrFromResById(this, R.string.PriletraAndroidPlayerLibVersionName));
			}
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {        
    	// Every menu item, including the home arrow, acts as back.
    	this.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    private class AboutClickListener implements View.OnClickListener {

    	@Override
    	public void onClick(View v) {
    		// A null tag opens the dialer with an empty number. Any other tag is turned into a Uri
    		// through toString and opened for viewing.
    		Object url  = v.getTag();
    		if(url == null) {
    	    	try {
    		    	String tel = "tel:";
    		        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(tel));
    		        startActivity(dial);
    	    	} catch(Exception ex) { }
    		} else {
    			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse( url.toString() )) ;
                startActivity(intent);
    		}
        }
    }

}
