/*
 * Turns horizontal swipes over the landscape player into timeshift seeking with preview images,
 * and vertical drags near the bottom into showing or hiding the preview panel. onTouch routes the
 * events: down records the start point and visible time, and moves either go to the preview panel
 * or shift a target time. Inside the middle band the target moves 100 ms per dp of finger travel;
 * outside it, repeating RewindRunnable ticks move it. Each new target second starts a
 * SwipeRewindAsyncTask kept in the tasks deque, which TaskRunnable trims 500 ms after the label
 * last changed. Lifting the finger cancels the downloads and tunes the channel at the last target
 * or live.
 */
package com.priletra.tvoyotv.mobiletv.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.android.player.PriletraDecoder;
import com.priletra.android.tools.AppConfig;
import com.priletra.android.tools.Priletra;
import com.priletra.android.tools.Time;
import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;
import com.priletra.tvoyotv.mobiletv.util.ChannelUnit;
import com.priletra.tvoyotv.mobiletv.util.PlayMode;
import com.priletra.tvoyotv.mobiletv.util.SwipeRewindAsyncTask;
import com.priletra.tvoyotv.mobiletv.util.Util;

import java.util.ArrayDeque;
import java.util.Iterator;

public class SwipeRewind implements View.OnTouchListener{
	/**
	 * Base time for seeking, taken from the visible time on touch down and moved by each
	 * RewindRunnable tick.
	 */
	private long initialTime;
	/**
	 * Target handed to switchChannel on lift, in Priletra format.
	 */
	private long rewindTime;
	/**
	 * True while the label shows Live; on lift it decides whether to tune live.
	 */
	private boolean isLive;
	private Views views;
	private float initialX;
	private MainFragment mainFragment;
	private ChannelUnit currentChannel;
	private final StringBuilder jpgNormal=(new StringBuilder()).append(".jpg");
	/**
	 * Used both as the tick period in ms and as the ms-per-dp scale in calculateDelta.
	 */
	public  static final int rewindInterval=100;
	private final StringBuilder timeSeparator=new StringBuilder(" : ");
    final private int taskDelay=500;
	private int seekDir;
	private int taskCounter;
	/**
	 * Last whole second requested, so moves within one second start no new download.
	 */
	private long lastTime;
	private int imageId;
	private  float leftRange;
	private  float rightRange;
	/**
	 * Y in dp past which (larger y) touches belong to the preview panel rather than to seeking.
	 */
	private  float lowRange;
	private  float displayWidth;
	private  float displayHeight;
	private	 float initialY;
	private boolean fastRewind;
	private Activity activity;
	private Handler taskHandler=new Handler();
	private TaskRunnable taskRunnable=new TaskRunnable();
	private RewindRunnable rewindRunnable=new RewindRunnable();
	private Handler rewindhandler=new Handler();
	private boolean previewTookGesture;
	
	/**
	 * Preview downloads in start order, newest last.
	 */
	private ArrayDeque<SwipeRewindAsyncTask> tasks=new ArrayDeque<SwipeRewindAsyncTask>();
	private Pix picsRewind;
	
	public int getImageId() {
		
		return imageId;
	}

	public class Views{
		private ImageView imageView;
		private TextView timeView;
		private View leftArrow;
		private View rightArrow;
		public ImageView getImageView() {
			return imageView;
		}
		
		/**
		 * Any time label clears isLive; the arrow follows seekDir (negative shows left, otherwise
		 * right), and TaskRunnable is pushed back to 500 ms after this call.
		 */
		private  void setTime(String visibleTime){
			views.timeView.setText(visibleTime);
			isLive=false;
			if(seekDir<0){
				views.leftArrow.setVisibility(View.VISIBLE);
				views.rightArrow.setVisibility(View.INVISIBLE);
			}else{
				views.rightArrow.setVisibility(View.VISIBLE);
				views.leftArrow.setVisibility(View.INVISIBLE);
			}
			
			taskHandler.removeCallbacks(taskRunnable);
			taskHandler.postDelayed(taskRunnable, taskDelay);
		}
		
		/**
		 * Unlike setTime, leaves the arrows and TaskRunnable as they are.
		 */
		private void setLive(){
			views.timeView.setText("Live");
			isLive=true;
		}
		
		private void reDraw(){
			// actionUp hides the label with GONE; this brings it back on the next seek.
			if(timeView.getVisibility()==View.GONE){
				timeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	class TaskRunnable implements Runnable{
		
		@Override
		public void run() {							
				views.leftArrow.setVisibility(View.INVISIBLE);			
				views.rightArrow.setVisibility(View.INVISIBLE);
				// Cancels and removes every queued download but the newest: with 4 queued, the 3
				// oldest go.
				while(tasks.size()-1>0){
					tasks.pollFirst().cancel(true);
				}
		}		
	}
	
	class RewindRunnable implements Runnable{

		/**
		 * Both are refreshed by fastRewind on each move outside the band.
		 */
		private int fastDelta;
		private int delta;

		@Override
		public void run() {
			// Each tick moves the base time by fastDelta. On reaching live while moving forward
			// (seekDir 1), the step is undone and repeating stops. Otherwise the runnable keeps
			// rescheduling itself.
			initialTime=initialTime-fastDelta;
			long fastRewindTime;
			
			// Target is the shifted base plus the finger's offset, using the same sign rule as
			// postMove: with changeDir off, base minus delta.
			if(Statics.changeDir){
				fastRewindTime=initialTime+delta;
			} else{
				fastRewindTime=initialTime-delta;
			}
						
			boolean isLive=RewindHelper.isLive(fastRewindTime);
			if(isLive){ 
				boolean postDelayed=true;
				if(seekDir==1){
					initialTime=initialTime+fastDelta;
					postDelayed=false;
				}
				views.setLive();
				views.reDraw();
				if(postDelayed){
				rewindhandler.postDelayed(rewindRunnable, rewindInterval);
				}
			}else{
			rewind(fastRewindTime);
			views.reDraw();
			rewindhandler.postDelayed(rewindRunnable, rewindInterval);			
			}	
			
		}
	}

	public SwipeRewind(MainFragment mainFragment) {
		this.mainFragment=mainFragment;
		this.activity=mainFragment.getActivity();
		this.picsRewind=mainFragment.getPicsRewind();

        // Setup happens only in landscape with a known display size; otherwise views stays null
        // and the ranges stay 0.
        if(!Util.isPortraitMode(activity)){
        Point displayPoint=Util.getDisplayPoint(activity) ;
        if(displayPoint!=null){
			displayWidth=Util.pixelToDp(activity, displayPoint.x);
			float middleWidth=displayWidth/2;
			// The middle band spans a third of the width: a 600 dp wide screen gives leftRange 200
			// and rightRange 400.
			float rangeDisplay=middleWidth/3;
			displayHeight=Util.pixelToDp(activity, displayPoint.y);
			
			leftRange=middleWidth-rangeDisplay;
			rightRange=middleWidth+rangeDisplay;
			Util.log("leftRange of swipe rewind"+leftRange);
			Util.log("rightRange of swipe rewind"+rightRange);
			
			View mainLayout=mainFragment.getMainLayout();			
			views=new Views();
			views.timeView=(TextView)mainLayout.findViewById(R.id.rewindInfoTime);
			views.leftArrow=mainLayout.findViewById(R.id.fastRewindInfoLeft);
			views.rightArrow=mainLayout.findViewById(R.id.fastRewindInfoRight);	
			views.imageView=(ImageView)mainLayout.findViewById(R.id.rewindImage);
			
			try {
                // Posted so the panel height is read after layout; lowRange becomes screen height
                // minus two thirds of panel height, e.g. 360 - 100 = 260 dp for a 150 dp panel.
                picsRewind.getMainLayout().post(new Runnable() {

                    @Override
                    public void run() {
                        int height = picsRewind.getMainLayout().getHeight();
                        height = (int) Util.pixelToDp(activity, height);
                        lowRange = (height * 2) / 3;
                        lowRange = displayHeight - lowRange;
                    }
                });
			} catch (Exception e) {
				lowRange=106;
				lowRange=displayHeight-lowRange;
			}		
		}
        }
	}

    @SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event ) {
		int pointerCount = event.getPointerCount();
		// Only single-finger events are handled, and every path returns true, so all events are
		// consumed.
		if(pointerCount <= 1){
            mainFragment.setTouchedView(v);	
			if(!AppConfig.isPixEnabled() || Util.isPortraitMode(activity) || !Statics.isSwipeRewindEnabled){
				return true;
			}
			
			int action=event.getAction();			
			switch (action) {

			case MotionEvent.ACTION_DOWN:
				return actionDown(event);			

			case MotionEvent.ACTION_UP:			
				return actionUp();

			case MotionEvent.ACTION_MOVE:
				return actionMove(event);				

			default:
				break;
			}

		}
		return true;
	}

    /**
     * Integer.MAX_VALUE marks that no move has been seen yet in this gesture.
     */
    float lastPointDp=Integer.MAX_VALUE;
	private boolean actionUp(){

		// Guarded because views is null when the object was built in portrait.
		if(views!=null && views.leftArrow!=null && views.rightArrow!=null){
			views.leftArrow.setVisibility(View.INVISIBLE);
			views.rightArrow.setVisibility(View.INVISIBLE);
		}
		previewTookGesture=false;
		if(Statics.isSwipeRewindEnabled && Statics.isSwipeRewindGoing){	
            mainFragment.setTouchedView(null);
			fastRewind=false;

			if(rewindhandler!=null){
				rewindhandler.removeCallbacks(rewindRunnable);
			}

			taskCounter=0;
			imageId=0;

			taskHandler.removeCallbacks(taskRunnable);
			// Unfinished downloads are cancelled and their streams closed before the deque is
			// cleared.
			Iterator<SwipeRewindAsyncTask> iterator = tasks.iterator();
			while (iterator.hasNext()) {
				SwipeRewindAsyncTask swipeRewindAsyncTask = iterator.next();

				AsyncTask.Status status = swipeRewindAsyncTask.getStatus();				

				if(status!=AsyncTask.Status.FINISHED){
					swipeRewindAsyncTask.cancel(true);
					swipeRewindAsyncTask.closeInputStream();
				}
			}
			tasks.clear();
			views.timeView.setVisibility(View.GONE);

			// Both branches reset the RewindHelper speed and end the seek state.
			if(this.isLive){
				isLive=false;
				mainFragment.switchChannel(currentChannel,0);
				MainFragment.getRewindHelper().reset();
				Statics.isSwipeRewindGoing=false;
			}else{
				mainFragment.switchChannel(currentChannel,rewindTime);	
				MainFragment.getRewindHelper().reset();
				Statics.isSwipeRewindGoing=false;
			}
		}
		return true;
	}

    private boolean actionDown(MotionEvent event){
		lastPointDp=Integer.MAX_VALUE;
		initialX=Util.pixelToDp(activity, event.getX());
		initialY=Util.pixelToDp(activity, event.getY());
		
		long time=Time.convert(PriletraDecoder.GetVisibleTime());
		this.initialTime=time;
		// Until the first seek of this gesture, letting go tunes the time it started at (0: live).
		this.rewindTime=MainFragment.getCurrentPlayMode()==PlayMode.LIVE ? 0 : Time.convert(time,Time.Format.Priletra);
		currentChannel=MainFragment.getCurrentChannel();
		picsRewind.forwardTouch(event);
		return true;
	}
	
	private boolean actionMove(MotionEvent event){

		float yPointDp=Util.pixelToDp(activity, event.getY());
		float xPoint=event.getX();
		float pointDp=Util.pixelToDp(activity, xPoint);
			
		if(lastPointDp==Integer.MAX_VALUE){
			lastPointDp=pointDp;
		}

		picsRewind.forwardTouch(event);
		if(!Statics.isSwipeRewindGoing){
			
			// Before seeking starts, touches past lowRange go to the preview panel: a mostly
			// horizontal swipe over 15 dp, more than twice its vertical travel (zero vertical
			// travel passes), shows it.
			if(yPointDp>lowRange){
				float showDelta=initialX-pointDp;
				float verticalDelta=initialY-yPointDp;
				if(Math.abs(showDelta)>15 && Math.abs(showDelta)/Math.abs(verticalDelta)>2){ // for disable picRewind if preview window show
				previewTookGesture=true;
				picsRewind.show(true);
				return true;
				}	
			}
			
			// Within 140 dp of the bottom edge, a downward drag over 20 dp hides the panel unless
			// the preview already took the gesture.
			if(yPointDp>lowRange && yPointDp>displayHeight-140 ){
				float delta=initialY-yPointDp;
				if(Math.abs(delta)>20 && delta<0){
				if(!previewTookGesture){
                    picsRewind.hide();
				}
				return true;
				}
			}
			// An upward drag over 10 dp that stays past lowRange shows the panel.
			if(yPointDp>lowRange && yPointDp<initialY){
				float showDelta=initialY-yPointDp;
				if(Math.abs(showDelta)>10){
				previewTookGesture=true;
				picsRewind.show();
				return true;
				}
			}	
			
			// Any other touch in that band is consumed without seeking.
			if(yPointDp>lowRange){
				return true;
			}	
			
		}else{
            picsRewind.hide();
		}

		// Seeking starts only after 25 dp of horizontal travel; initialX then jumps to the current
		// point, so the seek starts at zero offset instead of 2.5 s away.
		if(!Statics.isSwipeRewindGoing){
			float delta=initialX-pointDp;
			if(Math.abs(delta)<=25){
				return true;
			} else{
				initialX=pointDp;
			}
		}

		// previewTookGesture marks that the preview panel took this gesture; seeking stays off until
		// the finger lifts.
		if(!previewTookGesture){
			hideControls();

			if(PriletraDecoder.IsPlaying()){
                mainFragment.setPlayMode(PlayMode.PAUSE);
			}
			postMove(pointDp);
		}
		return true;
	}
	
	private void postMove(float pointDp){
		// fastRewind stays set until the finger is back strictly inside the band.
		if(pointDp<leftRange || pointDp>rightRange){
			fastRewind=true;			
		}		
		if(fastRewind){
			if(pointDp<leftRange){
				seekDir=Statics.changeDir ? 1 : -1;				
				// direction sets the sign of each tick step: with changeDir off, the left edge
				// gives 1, so ticks subtract from initialTime and move back.
				fastRewind(pointDp,leftRange, (Statics.changeDir ? -1 : 1), views.leftArrow);
				return;
			}

			if(pointDp>rightRange){
				seekDir=Statics.changeDir ? -1 : 1;
				fastRewind(pointDp,rightRange, (Statics.changeDir ? 1 : -1), views.rightArrow);
				return;
			}
			if(pointDp>leftRange && pointDp<rightRange){
				fastRewind=false;
			}
		}
		if(rewindhandler!=null){
			rewindhandler.removeCallbacks(rewindRunnable);
		}	
		
		// This sign sets the target; below it is recomputed from the finger's last movement, which
		// decides the arrow setTime shows.
		seekDir=Statics.changeDir ? 1 : -1;
		
		// calculateDelta gives 100 ms per dp from the start point: moving 30 dp left with
		// changeDir off gives initialTime - 3000, three seconds back.
		long rewindTime=initialTime+seekDir*calculateDelta(pointDp);		
		
		
		boolean isLive=RewindHelper.isLive(rewindTime);
		
		if(isLive){			
			views.setLive();		
			views.reDraw();
		}else{
			
			if(Statics.changeDir){
				if(pointDp-lastPointDp<0){
					seekDir=1;
				}else{
					seekDir=-1;
				}
			}else{
				if(pointDp-lastPointDp<0){
					seekDir=-1;
				}else{
					seekDir=1;
				}
			}
				
			lastPointDp=pointDp;
			rewind(rewindTime);	
			views.reDraw();
		}		
	}
	
	private void fastRewind(float point,float range,int direction,View view){
		fastRewind=true;		
		if(rewindhandler!=null){
			// The step per tick grows with the square of half the distance past the edge, plus 300
			// ms: 40 dp past leftRange gives 20*20+300 = 700 ms per tick.
			int fastDelta=(int)(range-point);
			fastDelta=fastDelta/2;
			fastDelta=(fastDelta*fastDelta+rewindInterval*3)*direction;

			rewindRunnable.fastDelta=fastDelta;
			rewindRunnable.delta=calculateDelta(point);
			
			// A tick is posted only if the handler reports no pending message with what 0; later
			// moves just refresh fastDelta and delta for the next tick.
			if(!rewindhandler.hasMessages(0)){
				rewindhandler.postDelayed(rewindRunnable, rewindInterval);
				// An invisible arrow stays invisible but has its animation cleared.
				if(view.getVisibility()==View.INVISIBLE){
					view.setVisibility(View.VISIBLE);
					view.clearAnimation();
					view.setVisibility(View.INVISIBLE);
				}				
			}			
		}
	}
	
	private void hideControls(){
		// Only the first seeking move of a gesture hides the bars and pager; actionUp clears
		// isSwipeRewindGoing again.
		if(!Statics.isSwipeRewindGoing){
			mainFragment.topBar(false);
			mainFragment.loBar(false);
			mainFragment.slidePager(false);
			Statics.isSwipeRewindGoing=true;
		}		
	}
	
	private int calculateDelta(float xPoint){
			// The offset is truncated to whole dp before scaling, so movement under 1 dp adds
			// nothing.
			int delta= (int)(initialX - xPoint);
			return delta * rewindInterval;
		}
		
	public float getDisplayHeight() {
		return displayHeight;
	}
	
	public Views getViews() {
		return views;
	}

	private void rewind(long time){

		long sec=(time/1000);
		// Runs at most once per distinct second of target time, which limits preview downloads,
		// and always on coming back from live.
		if(lastTime!=sec || isLive){
			lastTime=sec;
			
			// rewindTime keeps the target for the lift; the label uses a separate conversion
			// shifted by the pix offset and the time zone.
			long mt=Time.convert(time,Time.Format.Priletra);
			rewindTime =mt;
			
			mt=Time.convert(time-AppConfig.getTimeShiftPIX()+Time.getTimeZone(), Time.Format.Priletra);
			// url is null when no channel is current and empty when the channel has no pix URL;
			// either way it goes to the task unchanged.
			String url=RewindHelper.generatePicsURL(time,jpgNormal);
			
			StringBuilder hour=Priletra.Format02StrBuilder(Time.GetHour64(mt));
			StringBuilder min=Priletra.Format02StrBuilder(Time.GetMinute64(mt));
			StringBuilder second=Priletra.Format02StrBuilder(Time.GetSecond64(mt));
			StringBuilder label=hour.append(timeSeparator).append(min).append(timeSeparator).append(second);

			views.setTime(label.toString());
			taskCounter++;
			SwipeRewindAsyncTask task=new SwipeRewindAsyncTask(taskCounter, time,this,tasks);
			tasks.addLast(task);
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			} catch (Exception e) {
				tasks.pollLast();				
			}
		}
	}

	/**
	 * Touches views, so it must run on the UI thread.
	 */
	public void setAndShowImage(Bitmap bitmap){
		views.imageView.setImageBitmap(bitmap);
		views.imageView.setVisibility(View.VISIBLE);
	}
}
