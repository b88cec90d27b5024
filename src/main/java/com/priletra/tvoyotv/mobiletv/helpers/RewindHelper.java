/*
 * Steps the decoder's trick-play speed and builds timeshift preview image URLs for the current
 * channel. forward and backward double a speed counter shared by all instances and pass it to the
 * decoder, restarting from 2 when the direction flips. reset hides the speed label and returns the
 * counter to 1. SwipeRewind uses isLive and generatePicsURL to spot a target at live and to pick
 * its image, and hasPix probes a channel's preview folder in the background and stores the result
 * on the channel.
 */
package com.priletra.tvoyotv.mobiletv.helpers;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.priletra.android.tools.AppConfig;
import com.priletra.android.tools.Net;
import com.priletra.android.tools.Priletra;
import com.priletra.android.tools.Time;
import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;
import com.priletra.tvoyotv.mobiletv.util.ChannelUnit;
import com.priletra.tvoyotv.mobiletv.util.Util;

import org.json.JSONObject;

public class RewindHelper {
	private View mainLayout;
	private TextView rewindSpeedIndicator;
	private static final StringBuilder slash=new StringBuilder("/");
	private boolean isRewindingBack;
	private boolean isRewindingForward;
	/**
	 * Static, so the speed carries across RewindHelper instances; it only ever holds a power of
	 * two from 1 to 32.
	 */
	private static int rewindSpeedCounter=1;
	
	public RewindHelper() {
		MainFragment mainFragment = MainFragment.getInstance();
		mainLayout = mainFragment.getMainLayout();
		rewindSpeedIndicator = (TextView) mainLayout.findViewById(R.id.rewindSpeed);
		// A new instance shows a speed still held from before and halves it, so the next forward
		// or backward doubles it back to the same value: a held 8 shows "8", drops to 4, and the
		// next step sends 8 again.
		if(rewindSpeedCounter > 1){
			rewindSpeedIndicator.setText(""+rewindSpeedCounter);
			rewindSpeedIndicator.setVisibility(View.VISIBLE);
			rewindSpeedCounter /= 2;
		} 
	}
	
	public void reset(){
		rewindSpeedIndicator.setVisibility(View.GONE);
		isRewindingBack = false;
		isRewindingForward = false;
		rewindSpeedCounter = 1;
	}
	
	public boolean forward(){
		boolean value = false;
		if(isRewindingBack){
			rewindSpeedCounter = 1;
		}
		isRewindingForward = true;
		isRewindingBack = false;
		// At 32 the call changes nothing and returns false, so 32 is the top speed.
		if(rewindSpeedCounter != 32){
			preRewind();
			Statics.decoder.PlayerFFX(rewindSpeedCounter);
			value = true;
		} 
		return value;
	}
	
	public boolean backward(){
		boolean value = false;
		if(isRewindingForward){
			rewindSpeedCounter = 1;
		}
		isRewindingBack = true;
		isRewindingForward = false;
		if(rewindSpeedCounter != 32){
		preRewind();
		Statics.decoder.PlayerFBX(rewindSpeedCounter);
		value = true;
		}
		return value;
	}
	
	private void preRewind(){
		rewindSpeedCounter *= 2;
		rewindSpeedIndicator.setVisibility(View.VISIBLE);
		rewindSpeedIndicator.setText( ""+rewindSpeedCounter);
	}

	public static boolean isLive(long rewindTime) {
		long position = rewindTime - AppConfig.getTimeShiftMS();
		long currentTime= Time.getServerLive();
		// Compares whole seconds after removing the timeshift offset, so anything in the same
		// second as server live or later counts as live: 12,345,999 ms against 12,345,000 ms gives
		// 12345 on both sides.
		return (position / 1000 >= currentTime / 1000);
	}
	
	public static String generatePicsURL(long time,StringBuilder suffix){
		ChannelUnit chan=MainFragment.getCurrentChannel();
		String picsUrl=null;
		// Returns null when no channel is current, and an empty string when the channel has no pix
		// URL.
		if (chan!=null){
			long mt=Time.convert(time-AppConfig.getTimeShiftPIX()+AppConfig.getTimeShiftMS(),Time.Format.Priletra);
			
			int year=Time.GetYear64(mt);
			StringBuilder month=Priletra.Format02StrBuilder(Time.GetMonth64(mt));
			StringBuilder day=Priletra.Format02StrBuilder(Time.GetDay64(mt));
			StringBuilder hour=Priletra.Format02StrBuilder(Time.GetHour64(mt));
			StringBuilder min=Priletra.Format02StrBuilder(Time.GetMinute64(mt));
			StringBuilder sec=Priletra.Format02StrBuilder(Time.GetSecond64(mt));
			StringBuilder imageURL=new StringBuilder();			
			
			if(chan.getPixURL()==null) return "";			
			imageURL.append(chan.getPixURL());
            imageURL.append(slash);
            imageURL.append(year);
            imageURL.append(slash);
            imageURL.append(month);
            imageURL.append(slash);
            imageURL.append(day);
			imageURL.append(slash);
			imageURL.append(hour);
			imageURL.append(slash);
			imageURL.append(min);
			imageURL.append(slash);
			imageURL.append(sec);
			// Result: the pix URL, then year, month, day, hour, minute and second, each after a
			// slash, then the suffix.
			imageURL.append(suffix);
			
			Util.log("Pix url: "+imageURL.toString());
			
			picsUrl=imageURL.toString();
		}			
		return picsUrl;		
	}
	
	public static void hasPix(ChannelUnit channelUnit){
		if(channelUnit==null) return;
		PixCheckTask t=new PixCheckTask(channelUnit);
		
		// If the task cannot be started, the exception is dropped and the channel's pix flag is
		// left as it was.
		try {
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception ignored) {}
	}
	
	static class PixCheckTask extends AsyncTask<Void, Void, Boolean> {
		
		ChannelUnit channelUnit;
		
	    public PixCheckTask(ChannelUnit channelUnit) {			
			this.channelUnit = channelUnit;
		}

		@Override
		protected Boolean doInBackground(Void... params) {										
			// Any failure, whether fetching the body or parsing it as a JSON object, yields false;
			// the parsed object is discarded.
			try{
				String url=channelUnit.getPixURL()+String.valueOf(slash)+"info.json";
				new JSONObject(Net.GetStringFromUrl(url, null, false));				
			}catch(Exception e){
				return false;
			} 
			return true;
		}		

	    @Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
	        channelUnit.setPix(result);
	    }
	}
}
