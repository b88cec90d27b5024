/*
 * Shows a horizontal, scrollable strip of timestamped thumbnail pictures for the current channel,
 * loaded from URLs built by RewindHelper. The user can scroll back and forth in time, pinch to
 * change the time step between pictures, and tap a picture to switch playback to that moment. init
 * fills the Adapter with picNumber pictures spaced rewindSpeed ms apart, and rewindL/rewindR then
 * keep that count fixed by adding a picture at one end and dropping one at the other. Each bitmap
 * comes from Statics.bitmapCash or from a queued AsyncTask, so cancelTasks can stop it, and
 * results reach the UI thread through onProgressUpdate. show sets isRewindDisable and calls init,
 * which clears it once the new pictures are in place; hide sets it again and stops the timers and
 * loads.
 */
package com.priletra.tvoyotv.mobiletv.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.android.player.PriletraDecoder;
import com.priletra.android.tools.AppConfig;
import com.priletra.android.tools.Priletra;
import com.priletra.android.tools.Time;
import com.priletra.android.tools.Util;
import com.priletra.tvoyotv.mobiletv.MainActivity;
import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;
import com.priletra.tvoyotv.mobiletv.util.PlayMode;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The latest instance is kept in a static field for getInstance and cancelTasks. It is the scroll
 * listener, touch listener and pinch listener of one RecyclerView, wired in initRecycler.
 */
public class Pix extends RecyclerView.OnScrollListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener{



    /**
     * Set by the constructor to the most recent Pix; cancelTasks reads it statically.
     */
    private static Pix instance;
    /**
     * Suffix passed to generatePicsURL; QualityPicTask cuts that many characters from a picture
     * URL to build the full-size one.
     */
    private final StringBuilder jpgThumb = new StringBuilder("s.jpg");
    private final StringBuilder timeSeparator = new StringBuilder(" : ");
    /**
     * 3,600,000 ms is the largest step a pinch can choose; second (1,000 ms) is the smallest and
     * also the rounding unit.
     */
    private final int hour = 1000*60*60;
    private final int second = 1000;

    private QualityPicTask qualityPicTask;
    private Activity activity;
    private Animation hideAnim;
    private Animation showFadeAnim;
    private Animation hideFadeAnim;
    private ScaleGestureDetector pinch;
    /**
     * Views captured at pinch start, indexed left to right, each tagged with its Float x offset
     * from the middle view.
     */
    private View[] visibleItems;
    private MainFragment mainFragment;
    private Handler livehandler;
    private Handler scrollhandler;
    private OverscrollLayoutManager layoutManager;
    private Adapter adapter;
    /**
     * Loads in flight, one queue per kind. Each task removes itself when it finishes or is
     * cancelled, and cancelTasks cancels and clears all three.
     */
    private ArrayDeque<RewindLTask> rewindLTasks = new ArrayDeque<>();
    private ArrayDeque<RewindRTask> rewindRTasks = new ArrayDeque<>();
    private ArrayDeque<InitTask> initTasks = new ArrayDeque<>();
    private Runnable scrollRunnable;
    private Runnable liveRunnable;
    private Runnable scrollToLiveRunnable;
    private float initialX;
    private float initialY;
    /**
     * Width of one picture in dp, from the rewindPicWidth string resource; onScrolled uses it to
     * turn scrolled dp into time.
     */
    private float picWidth;

    private TextView leftRangeView;
    private TextView rightRangeView;



    /**
     * Times shown by the left and right labels, shifted by scrolling and recomputed by
     * updateSpeed.
     */
    private long leftRange;
    private long rightRange;



    /**
     * Set to 1 or -1 by OverscrollLayoutManager when a scroll hits the right or left end;
     * onScrolled consumes it and resets it to 0.
     */
    private byte overScroll;
    private TextView speedView;


    private View mainLayout;
    private RecyclerView recyclerView;
    /**
     * When true as init runs, scrollToLiveRunnable is posted to push the strip forward until
     * rewindR reaches live time.
     */
    public boolean scrollToLive;
    private Animation showAnim;
    /**
     * Last whole second (time / 1000) for which updateURL built a picture.
     */
    private long lastTime;
    /**
     * Blocks rewindL and rewindR from show until init has filled the new adapter, and again after
     * hide.
     */
    private boolean isRewindDisable;
    /**
     * Milliseconds between neighbouring pictures, also the period of the auto-advance timers;
     * onScale keeps it a whole number of seconds between 1,000 and 3,600,000.
     */
    private int rewindSpeed=1000;
    private long initialTime;
    /**
     * Pictures per strip, about six screen widths' worth; see initTools.
     */
    private int picNumber;

    /**
     * True during a pinch and, after a changed step, until the runnable posted by init runs. While
     * it is set, onScrolled ignores scrolls and loaders skip the list refresh and caching.
     */
    private boolean isPinching;

    /**
     * Time of the picture centred when a pinch step was first shown; -1 means not captured yet.
     */
    private long anchorTime = -1;
    /**
     * First and last visible positions last seen by onScrolled, compared to detect a picture
     * crossing an edge.
     */
    private int firstVizibleItem = -1;
    private int lastVizibleItem = -1;
    /**
     * Step chosen by the current pinch; it becomes rewindSpeed only in onScaleEnd.
     */
    private int scaleSpeed;
    private int visibleItemsCount;
    /**
     * When true, show starts liveRunnable, which advances the strip by one picture every
     * rewindSpeed ms.
     */
    private boolean isScrollingAutomatically;
    /**
     * Left x of the middle view at pinch start; animateScale places the other views relative to
     * it.
     */
    private float x0;
    /**
     * Set by liveRunnable so the next rewindR slides to the new end, and the next onScrolled
     * recomputes the labels instead of shifting them.
     */
    private boolean scrollRecycler;
    /**
     * Set by onScrolled after it calls rewindR; see there.
     */
    private boolean skipNextFirstChange;

    public static Pix getInstance() {
        return instance;
    }

    public Pix(MainFragment mainFragment) {

        livehandler = new Handler();

        // Auto-advance appends one picture even when its time counts as live (force) and
        // reschedules itself. It keeps running until disableAutoScroll, hide, cancelTasks or a
        // leftward scroll removes it.
        liveRunnable = new Runnable() {
            @Override
            public void run() {
                scrollRecycler = true;
                rewindR(true);
                livehandler.postDelayed(liveRunnable, rewindSpeed);
            }
        };

        scrollhandler = new Handler();

        // Scrolls by 150 dp and reposts itself every rewindSpeed ms until disableAutoScroll
        // removes it.
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                float x = Util.dpToPixel(activity, 150);
                recyclerView.smoothScrollBy((int) x, 0);
                scrollhandler.postDelayed(scrollRunnable, rewindSpeed);
            }
        };

        // Jumps to the newest picture, then scrolls synchronously on the UI thread while
        // scrollToLive holds. The loop depends on a scroll callback clearing scrollToLive, as
        // rewindR does when the next picture's time is live, or on disableAutoScroll.
        scrollToLiveRunnable = new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(picNumber - 1);
                Util.log("findLastCompletelyVisibleItemPosition: " + layoutManager.findLastCompletelyVisibleItemPosition());
                while (scrollToLive) {
                    float x = Util.dpToPixel(activity, 150);
                    recyclerView.scrollBy((int) x, 0);
                }


            }
        };

        // instance is set even if the setup below fails.
        instance = this;

        try {
            this.mainFragment = mainFragment;
            activity = mainFragment.getActivity();
            // Views, list, sizes and animations are set up only in landscape; in portrait
            // mainLayout stays null and isVisible reports false. Exceptions during setup are
            // dropped, leaving the remaining fields null.
            if (!Util.isPortraitMode(activity)) {
                initViews(mainFragment.getMainLayout());
                initRecycler();
                initTools();
                initAnims();
            }
        } catch (Exception e) {
        }
    }

    public View getMainLayout() {
        return mainLayout;
    }


    /**
     * Stops all three timers and clears both automatic-movement flags; called on touch, pinch
     * start, tap and hide.
     */
    private void disableAutoScroll(){
        scrollhandler.removeCallbacks(scrollRunnable);
        recyclerView.removeCallbacks(scrollToLiveRunnable);
        livehandler.removeCallbacks(liveRunnable);
        isScrollingAutomatically = false;
        scrollToLive = false;
    }

    /**
     * In live mode the strip starts wanting to follow live, otherwise it auto-advances; show(int)
     * then turns live mode's scrollToLive into auto-advance.
     */
    public void show(){
        if (MainFragment.getCurrentPlayMode() == PlayMode.LIVE ){
            scrollToLive = true;
            isScrollingAutomatically = false;
        }else{
            scrollToLive = false;
            isScrollingAutomatically = true;
        }
        show(R.anim.showbottom);
    }

    /**
     * A fade-in shows a still strip. The slide-in keeps moving unless the decoder is paused:
     * toward live in LIVE mode, by auto-advance otherwise.
     */
    public void show(boolean alphaAnim) {

        if (alphaAnim){
            scrollToLive = false;
            isScrollingAutomatically = false;
        } else {
            if (MainFragment.getCurrentPlayMode() == PlayMode.LIVE) {
                scrollToLive = !Statics.decoder.IsPaused();
                isScrollingAutomatically = false;
            } else {
                scrollToLive = false;
                isScrollingAutomatically = !Statics.decoder.IsPaused();
            }
        }

        show(alphaAnim ? R.anim.showfadeanim : R.anim.showbottom);
    }

    /**
     * Does nothing when the strip is already visible, so repeated calls keep the existing
     * pictures.
     */
    private void show(int animId){
        if (mainLayout.getVisibility() != View.VISIBLE) {
            Statics.isPicsRewindGoing = true;
            isRewindDisable = true;
            lastTime = 0;
            mainLayout.setVisibility(View.VISIBLE);

            if (animId == R.anim.showfadeanim){
                mainLayout.startAnimation(showFadeAnim);
            } else {
                mainLayout.startAnimation(showAnim);
            }

            hideControls();

            // In LIVE mode following live is turned into auto-advance, so init does not post
            // scrollToLiveRunnable. Both branches rebuild around the decoder's visible time.
            if (MainFragment.getCurrentPlayMode() == PlayMode.LIVE) {
                isScrollingAutomatically = scrollToLive;
                scrollToLive = false;
                init(Time.convert(PriletraDecoder.GetVisibleTime()));
            } else {
                init(Time.convert(PriletraDecoder.GetVisibleTime()));
            }

            // Posting through the list starts the timer after the UI work already queued,
            // including the updateSpeed runnable that init posts.
            if (isScrollingAutomatically){
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        livehandler.postDelayed(liveRunnable, rewindSpeed);
                    }
                });
            }
        }
    }

    public void hide(){
        hide(R.anim.hidebottom);
    }

    /**
     * Acts only while the strip is visible; rewinding stays blocked until the next show.
     */
    public void hide(int animId) {
        if (mainLayout.getVisibility() != View.INVISIBLE ) {
            scrollToLive = false;
            livehandler.removeCallbacks(liveRunnable);
            disableAutoScroll();
            mainLayout.setVisibility(View.INVISIBLE);
            if (animId == R.anim.hidefadeanim){
                mainLayout.startAnimation(hideFadeAnim);
            }else {
                mainLayout.startAnimation(hideAnim);
            }
            cancelTasks();
            Statics.isPicsRewindGoing = false;
            isRewindDisable = true;
            lastTime = 0;
        }
    }

    public QualityPicTask getQualityPicTask() {
        return qualityPicTask;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        super.onScrolled(recyclerView, dx, dy);

        // A leftward scroll (dx < 0, toward older pictures) stops auto-advance. After an automatic
        // advance the labels are recomputed from the data: left from the first fully visible
        // picture, right from the newest. If no picture is fully visible the position is -1, get
        // throws, and the catch sets rightRange one step past the newest.
        if (dx < 0){
            livehandler.removeCallbacks(liveRunnable);
            if (scrollRecycler) {
                try {
                    int firstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                    PicsUnit firstVisPicsUnit = adapter.data.get(firstVisItem);
                    leftRange = firstVisPicsUnit.rewindTime;
                    setTimeToView(leftRange, leftRangeView);
                    PicsUnit lastVisPicsUnit = adapter.data.get(adapter.data.size() - 1);
                    rightRange = lastVisPicsUnit.rewindTime;
                } catch (Exception e) {
                    PicsUnit lastVisPicsUnit = adapter.data.get(adapter.data.size() - 1);
                    rightRange = lastVisPicsUnit.rewindTime;
                    rightRange += rewindSpeed;
                }
            }
        }

        // Turns the scroll into time: delta = dxDp / picWidth * rewindSpeed. With 100 dp pictures
        // and a 2,000 ms step, 50 dp gives 1,000 ms.
        float dxDp = Util.pixelToDp(activity, dx);

        int delta = (int) (dxDp / picWidth * rewindSpeed);

        // A posted Runnable is queued as a message with what 0, so this asks whether liveRunnable
        // is pending; while it is, auto-advance owns the strip and the rest is skipped. The first
        // scroll after an automatic advance clears scrollRecycler and moves the labels by 0. The
        // right label shows the newest picture's time, not rightRange.
        if (!livehandler.hasMessages(0)) {
            if (scrollRecycler) {
                scrollRecycler = false;
                delta = 0;
            }

            leftRange += delta;
            setTimeToView(leftRange, leftRangeView);
            rightRange += delta;
            try {
                PicsUnit lastVisPicsUnit = adapter.data.get(adapter.data.size() - 1);
                setTimeToView(lastVisPicsUnit.rewindTime, rightRangeView);
            }catch (Exception e){

            }
        } else {
            return;
        }

        // During a pinch the views are moved by hand, so no pictures are added or removed.
        if (isPinching){
            return;
        }

        // An edge hit on the right appends a newer picture, on the left prepends an older one;
        // each also drops a picture at the other end.
        if (overScroll > 0) {
            rewindR(false);
            overScroll = 0;
        }

        if (overScroll < 0) {
            rewindL();
            overScroll = 0;
        }

        // Moving left, a change of the last visible position means a picture left on the right, so
        // rewindL prepends an older one and drops the newest. Returning skips the first-position
        // check for this step.
        int last = layoutManager.findLastVisibleItemPosition();
        if (last != lastVizibleItem){
            if (dx < 0){
                rewindL();
                lastVizibleItem = last;
                return;
            }
            lastVizibleItem = last;
        }

        // Moving right, a change of the first visible position appends a newer picture. rewindR
        // removes the first item, which shifts every position down by one, so the next change may
        // come from that shift; skipNextFirstChange lets one such change pass without another
        // rewindR. Moving left, only the stored position is updated.
        int first = layoutManager.findFirstVisibleItemPosition();
        if (first != firstVizibleItem){
            if (dx > 0){
                if (skipNextFirstChange){
                    skipNextFirstChange = false;
                    firstVizibleItem = first;
                    return;
                }
                rewindR(false);
                firstVizibleItem = first;
                skipNextFirstChange = true;
            } else {
                firstVizibleItem = first;
                return;
            }
        }

    }

    /**
     * Any touch on the list stops automatic movement and feeds the pinch detector. Returning
     * isPinching consumes events during a pinch, so the list does not scroll at the same time.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        disableAutoScroll();
        mainFragment.setTouchedView(null);
        pinch.onTouchEvent(event);
        return isPinching;
    }

    /**
     * Passes gestures from another view to the list: ACTION_DOWN always, ACTION_MOVE only when
     * mostly horizontal, other actions not at all.
     */
    public void forwardTouch(MotionEvent event){
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = event.getX();
                initialY = event.getY();
                if (recyclerView != null) {
                    recyclerView.onTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = initialX - event.getX();
                // The horizontal distance must exceed twice the vertical one, which counts as at
                // least 1 px. dx 10 with dy 3 passes (10 > 6); with dy 6 it fails (10 > 12 is
                // false).
                if (Math.abs(dx) > 2 * Math.max(1, Math.abs(initialY - event.getY()))) {
                    if (recyclerView != null) {
                        recyclerView.onTouchEvent(event);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        disableAutoScroll();
        isPinching = true;
        boolean res;
        // The middle child is the pivot. With 7 children half is 3, so the view at first + 3 stays
        // put and the others keep their offsets from it. If it cannot be found, the pinch is
        // refused (false) and the detector sends no onScale.
        int first = layoutManager.findFirstVisibleItemPosition();
        visibleItemsCount = layoutManager.getChildCount();
        visibleItems = new View[visibleItemsCount];
        int half = visibleItemsCount / 2;
        View v = layoutManager.findViewByPosition(first + half);
        if (v == null) {
            isPinching = false;
            res = false;
        } else {
            x0 = v.getX();
            // Offsets are stored as Float tags; animateScale reads them back and scales them.
            v.setTag(0f);
            visibleItems[half] = v;
            for (int i = 0; i < half; i++) {
                v = layoutManager.findViewByPosition(first + i);
                v.setTag(v.getX() - x0);
                visibleItems[i] = v;
            }
            for (int i = half + 1; i < visibleItemsCount; i++) {
                v = layoutManager.findViewByPosition(first + i);
                v.setTag(v.getX() - x0);
                visibleItems[i] = v;
            }
            res = true;
        }
        return res;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        // Returning false below makes the detector keep accumulating, so the factor is relative to
        // the pinch start; rewindSpeed itself changes only in onScaleEnd. The new step is
        // rewindSpeed / scale², rounded down to whole seconds: 10,000 ms with scale 2 gives 2,500,
        // then 2,000. Spreading the fingers shortens the step.
        float scale = detector.getScaleFactor();
        int speed = (int) (rewindSpeed / (scale * scale));
        speed = (speed / second) * second;

        // The step is clamped to 1 s through 1 h. At the lower clamp the visual zoom is capped at
        // 1.2, at the upper one it is held at or above 0.8.
        if (speed < second) {
            speed = second;
            updateSpeed(speed);
            scale = Math.min(scale, 1.2f);
            animateScale(scale);
        } else if (speed > hour) {
            speed = hour;
            updateSpeed(speed);
            scale = Math.max(scale, 0.8f);
            animateScale(scale);
        } else {
            updateSpeed(speed);
            animateScale(scale);
        }
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Cleared so the next updateSpeed captures a fresh centre picture.
        anchorTime = -1;
        // With an unchanged step the by-hand positions are undone (setX works through
        // translationX) and the pinch ends here.
        if (rewindSpeed == scaleSpeed) {
            for (int i = 0; i < visibleItemsCount; i++) {
                visibleItems[i].setTranslationX(0f);
            }
            visibleItems = null;
            isPinching = false;
        } else {
            long initTime = Time.GetDateTime64(PriletraDecoder.GetVisibleTime());
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            int last = layoutManager.findLastCompletelyVisibleItemPosition();
            int count = last - first + 1;
            int index = first + count / 2;
            try {
                PicsUnit picsUnit = adapter.data.get(index);
                initTime = picsUnit.rewindTime;
            } catch (Exception e) {
            }
            visibleItems = null;
            rewindSpeed = scaleSpeed;
            init(initTime);
        }
    }

    /**
     * Fills point with the full display size, system bars included. getRealSize exists from API
     * 17, and initTools calls this only above API 16.
     */
    @SuppressLint("NewApi")
    private void fillPoint(Point point) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealSize(point);
    }

    private void initViews(View view) {
        mainLayout = view.findViewById(R.id.rewindPicsLayout);
        if (mainLayout != null) {
            recyclerView  = (RecyclerView) mainLayout.findViewById(R.id.rewindPicsList);

            leftRangeView =  (TextView) mainLayout.findViewById(R.id.leftTime);
            speedView =  (TextView) mainLayout.findViewById(R.id.rewindSpeed);
            rightRangeView =  (TextView) mainLayout.findViewById(R.id.rightTime);
        }
    }

    public boolean isVisible(){
        return mainLayout != null && mainLayout.getVisibility() == View.VISIBLE;
    }

    private void initAnims() {
        showFadeAnim = AnimationUtils.loadAnimation(activity, R.anim.showfadeanim);
        hideFadeAnim = AnimationUtils.loadAnimation(activity, R.anim.hidefadeanim);
        showAnim = AnimationUtils.loadAnimation(activity, R.anim.showbottom);
        hideAnim = AnimationUtils.loadAnimation(activity, R.anim.hidebottom);
    }

    private void initTools() {

        Point point;
        if (Build.VERSION.SDK_INT > 16) {
            point = new Point();
            fillPoint(point);
        } else {
            point = Util.getDisplayPoint(activity);
        }


        // Example: a 640 dp wide screen with 100 dp pictures gives 6, plus 1 for a partial
        // picture, times 6 = 42 pictures.
        float width = Util.pixelToDp(activity, point.x);

        picWidth = Integer.valueOf(Util.getStrFromRes(activity, R.string.rewindPicWidth));
        picNumber = (int) (width / picWidth);
        picNumber++;
        picNumber = picNumber * 6;
        Util.log("picture Number in pix: " + picNumber);
    }

    /**
     * Scroll and touch callbacks of the list come back to this object, and NoAnimation makes
     * inserts and removals appear at once.
     */
    private void initRecycler() {
        layoutManager = new OverscrollLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new NoAnimation());
            recyclerView.setOnScrollListener(this);
            recyclerView.setOnTouchListener(this);
            pinch = new ScaleGestureDetector(activity, this);
        }
    }

    /**
     * Static so it can be called without holding the instance; does nothing before a Pix exists.
     */
    public static void cancelTasks() {
        if (instance != null) {
            instance.cancelItasks();
            instance.cancelLtasks();
            instance.cancelRtasks();
            instance.livehandler.removeCallbacks(instance.liveRunnable);
        }
    }

    /**
     * Unfinished tasks are cancelled with interruption and the queue is cleared at once, so each
     * task's later remove(this) finds nothing.
     */
    private void cancelItasks() {
        Iterator<InitTask> iterator = initTasks.iterator();
        while (iterator.hasNext()) {
            InitTask task = iterator.next();
            AsyncTask.Status status = task.getStatus();
            if (status != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
        initTasks.clear();
    }

    /**
     * Closing the stream as well as cancelling lets a read blocked in the worker thread end with
     * an exception instead of waiting for data.
     */
    private void cancelLtasks() {
        Iterator<RewindLTask> iterator = rewindLTasks.iterator();
        while (iterator.hasNext()) {
            RewindLTask task = iterator.next();
            AsyncTask.Status status = task.getStatus();
            if (status != AsyncTask.Status.FINISHED) {
                task.cancel(true);
                task.closeInputStream();
            }
        }
        rewindLTasks.clear();
    }

    private void cancelRtasks() {
        Iterator<RewindRTask> iterator = rewindRTasks.iterator();
        while (iterator.hasNext()) {
            RewindRTask task = iterator.next();
            AsyncTask.Status status = task.getStatus();
            if (status != AsyncTask.Status.FINISHED ) {
                task.cancel(true);
                task.closeInputStream();
            }
        }
        rewindRTasks.clear();
    }

    /**
     * Shows a candidate step in speedView and, in the range labels, the time span the strip would
     * cover with it.
     */
    private void updateSpeed(int speed) {
        scaleSpeed = speed;
        // Formatting 3,600,000 ms as mm : ss would wrap to 00 : 00, so a full hour is written out.
        if (speed == hour) {
            speedView.setText("60 : 00");
        } else {
            setTimeToView(speed, speedView, "");
            // anchorTime is taken once per pinch, from the centre fully visible picture; later
            // calls reuse it, so the labels widen and narrow around a fixed time.
            if (anchorTime == -1) {
                if (adapter == null || adapter.data == null) {
                    return;
                }
                int first = layoutManager.findFirstCompletelyVisibleItemPosition();
                int last = layoutManager.findLastCompletelyVisibleItemPosition();
                int count = last - first + 1;
                int index = first + count / 2;
                try {
                    PicsUnit picsUnit = adapter.data.get(index);
                    if (anchorTime == -1) {
                        anchorTime = picsUnit.rewindTime;
                    }
                } catch (Exception e) {
                    Util.log("some problem when updating speed: " + e.toString());
                }
            }
            // The span is set around the anchor. With picNumber 42, quarter is 10, so a 2,000 ms
            // step gives left = anchor - 22,000 and right = anchor + 20,000.
            int quarter = picNumber / 4;
            leftRange = anchorTime - (scaleSpeed * (quarter+1));
            setTimeToView(leftRange, leftRangeView);
            rightRange = anchorTime + (scaleSpeed * quarter);
            setTimeToView(rightRange, rightRangeView);
        }
    }

    /**
     * The prefix is part of the pattern, so its letters are format fields. An empty prefix gives
     * minutes and seconds only, as for the step label.
     */
    private static void setTimeToView(long time, TextView view, String prefix) {
        Date date = new Date(time);
        Format format = new SimpleDateFormat(prefix+"mm : ss",  Locale.US);
        view.setText(format.format(date));
    }

    /**
     * Without a MainFragment the raw time is formatted with day, month and clock. Otherwise the
     * date part comes from getEPGDate on labelTime (time minus the PIX shift plus
     * Time.getTimeZone()), with month names from long_months_values and the language flag true
     * when APP_LANGUAGE is 1. The clock part uses labelTime minus the zone again and leaves zone
     * handling to SimpleDateFormat's default.
     */
    private static void setTimeToView(long time, TextView view) {
        MainFragment mainFrag = MainFragment.getInstance();
        if (mainFrag == null){
            setTimeToView(time, view, "d  MMM  HH : ");
        }else {
            long labelTime = time - AppConfig.getTimeShiftPIX() + Time.getTimeZone();
            int lang = Util.get(mainFrag.getActivity(), "APP_LANGUAGE", 1);
            long packedTime = Time.convert(labelTime, Time.Format.Priletra);
            String pixDate = Priletra.getEPGDate(MainActivity.getInstance(), packedTime, R.array.long_months_values, (lang == 1));
            Date date = new Date(labelTime - Time.getTimeZone());
            Format format = new SimpleDateFormat("HH : mm : ss",  Locale.US);
            String pixTime = format.format(date);
            view.setText(pixDate +", " + pixTime);
        }
    }

    private void animateScale(float scale) {
        if (visibleItems.length == 0) {
            return;
        }
        // Offsets grow with the cube root of the scale, so the views move less than the fingers:
        // scale 8 doubles each offset, and scale 1.2 multiplies it by about 1.06. The pivot at
        // index half is not moved.
        float cubeRoot = (float) Math.cbrt(scale);
        View v;
        float x;
        int half = visibleItemsCount / 2;
        for (int i = half-1; i >= 0; i--) {
            v = visibleItems[i];
            x = x0 + (((float) v.getTag()) * cubeRoot );
            v.setX(x);
        }
        for (int i = half+1; i < visibleItemsCount; i++) {
            v = visibleItems[i];
            x = x0 + (((float) v.getTag()) * cubeRoot);
            v.setX(x);
        }
    }

    private void hideControls() {
        mainFragment.topBar(false);
        mainFragment.loBar(false);
        mainFragment.slidePager(false);
    }

    /**
     * Discards the current strip and builds picNumber pictures ending at startTime, oldest first,
     * so the list reads left to right in time. With 42 pictures and a 1,000 ms step the first is
     * at startTime - 41,000.
     */
    private void init(long startTime) {
        Util.log("rewind speed: " + rewindSpeed);
        // Pending loads belong to the old adapter, so they are stopped first.
        cancelTasks();
        lastTime = 0;
        adapter = new Adapter(new ArrayList<PicsUnit>(picNumber+2));
        recyclerView.setAdapter(adapter);
        initialTime = startTime;
        for (int i = (picNumber - 1); i >= 0; i--) {
            long initTime = this.initialTime - (rewindSpeed * i);
            PicsUnit picsUnit = new PicsUnit();
            updateURL(initTime, picsUnit);
            // A null url means updateURL saw the same second twice; the build stops there and
            // keeps the pictures already added.
            if (picsUnit.url == null) {
                return;
            }
            adapter.addLast(picsUnit);
            Bitmap bitmap = Statics.bitmapCash.get(picsUnit.rewindTime);
            if (bitmap == null) {
                InitTask initTask = new InitTask(picsUnit);
                initTasks.addLast(initTask);
                // If the executor refuses the task it is taken out of the queue again, and the
                // picture stays without a bitmap.
                try {
                    initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    initTasks.removeLast();
                }
            } else {
                picsUnit.bitmap = bitmap;
            }
        }
        // Brings the newest picture, at startTime, into view at the right edge.
        recyclerView.scrollToPosition(picNumber - 1);
        if (scrollToLive) {
            recyclerView.post(scrollToLiveRunnable);
        }
        adapter.notifyItemRangeInserted(0, picNumber + 1);
        recyclerView.setVisibility(View.VISIBLE);
        // From here on rewindL and rewindR may change the strip.
        isRewindDisable = false;
        // Posted so updateSpeed runs after the layout pass, when visible positions exist.
        // anchorTime is reset so the centre picture's time is captured again.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                anchorTime = -1;
                updateSpeed(rewindSpeed);
                isPinching = false;
            }
        });
    }


    /**
     * Pictures are deduplicated by whole second against lastTime. A call in the same second as the
     * previous one leaves picsUnit untouched with url null, and every caller treats that as
     * "skip". show, hide and init reset lastTime to 0 so the first picture is never dropped.
     */
    private void updateURL(long time, PicsUnit picsUnit){
        long seconds = time/1000;
        if (lastTime != seconds) {
            lastTime = seconds;
            picsUnit.rewindTime = time;
            long mt = Time.convert(time, Time.Format.Priletra);
            picsUnit.switchTime = mt;
            picsUnit.url = RewindHelper.generatePicsURL(time, jpgThumb);

            // switchTime keeps the raw time for switchChannel. Only the label applies the PIX time
            // shift and time zone.
            mt = Time.convert(time - AppConfig.getTimeShiftPIX() + Time.getTimeZone(), Time.Format.Priletra);
            // The label joins hour, minute and second of the shifted time with timeSeparator.
            StringBuilder strHour = Priletra.Format02StrBuilder(Time.GetHour64(mt));
            StringBuilder strMinute = Priletra.Format02StrBuilder(Time.GetMinute64(mt));
            StringBuilder strSecond = Priletra.Format02StrBuilder(Time.GetSecond64(mt));
            picsUnit.visibleTime = strHour
                    .append(timeSeparator)
                    .append(strMinute)
                    .append(timeSeparator)
                    .append(strSecond);
        }
    }

    /**
     * Adds the picture one step older than the first and drops the newest, so the count stays the
     * same. Any failure, such as an empty adapter, is caught and ignored.
     */
    private void rewindL() {
        try {
            if (isRewindDisable) {
                return;
            }
            PicsUnit item = adapter.data.get(0);
            long time = item.rewindTime - rewindSpeed;
            PicsUnit picsUnit = new PicsUnit();
            updateURL(time, picsUnit);
            if (picsUnit.url != null) {
                PicsUnit lastPicsUnit = adapter.data.get(adapter.data.size() - 1);
                adapter.removeLast();
                Bitmap bitmap = Statics.bitmapCash.get(picsUnit.rewindTime);
                if (bitmap != null) {
                    picsUnit.bitmap = bitmap;
                    adapter.addFirst(picsUnit);
                } else {
                    adapter.addFirst(picsUnit);
                    RewindLTask rewindLTask = new RewindLTask(picsUnit);
                    rewindLTasks.addLast(rewindLTask);
                    rewindLTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                // The dropped picture's unfinished load is cancelled and its stream closed so the
                // network read stops.
                AsyncTask<Void, Bitmap, Void> task = lastPicsUnit.task;
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED){
                    task.cancel(true);
                    RewindLTask castTask = (RewindLTask) task;
                    castTask.closeInputStream();
                }

            }

        } catch (Exception e) {
        }
    }

    /**
     * Adds the picture one step newer than the last and drops the oldest. force makes it append
     * even when that time counts as live. Without force, reaching live stops following live,
     * labels the right end Live and schedules liveRunnable if it is not already pending.
     */
    private void rewindR(boolean force) {
        try {
            if (isRewindDisable) {
                return;
            }
            PicsUnit item = adapter.data.get(adapter.data.size() - 1);
            long time = item.rewindTime + rewindSpeed;
            boolean isLive;
            if (MainFragment.getCurrentPlayMode() == PlayMode.LIVE) {
                isLive = RewindHelper.isLive(time);
            } else {
                isLive = RewindHelper.isLive(time);
            }
            if (isLive && !force) {
                scrollToLive = false;
                rightRangeView.setText("Live");
                // The label is set again after pending UI work, and liveRunnable is scheduled from
                // there too if still idle.
                rightRangeView.post(new Runnable() {
                    @Override
                    public void run() {
                        rightRangeView.setText("Live");
                        if (!livehandler.hasMessages(0)) {
                            livehandler.postDelayed(liveRunnable, rewindSpeed);
                        }
                    }
                });
                if (!livehandler.hasMessages(0)) {
                    livehandler.postDelayed(liveRunnable, rewindSpeed);
                }
            } else {
                PicsUnit picsUnit = new PicsUnit();
                updateURL(time, picsUnit);
                if (picsUnit.url != null) {
                    PicsUnit firstPicsUnit = adapter.data.get(0);
                    adapter.removeFirst();
                    Bitmap bitmap = Statics.bitmapCash.get(picsUnit.rewindTime);
                    if (bitmap != null) {
                        picsUnit.bitmap = bitmap;
                        adapter.addLast(picsUnit);
                        // After an automatic advance the list slides to the new end, and the left
                        // label takes the picture just before the first fully visible one. A -1
                        // position makes get throw into the outer catch.
                        if (scrollRecycler) {
                            recyclerView.smoothScrollToPosition(adapter.data.size() - 1);
                            int firstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition() - 1;
                            setTimeToView(adapter.data.get(firstVisItem).rewindTime, leftRangeView);
                        }

                    } else {
                        adapter.addLast(picsUnit);
                        if (scrollRecycler) {
                            recyclerView.smoothScrollToPosition(adapter.data.size() - 1);
                            int firstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition() - 1;
                            setTimeToView(adapter.data.get(firstVisItem).rewindTime, leftRangeView);
                        }
                        RewindRTask rewindRTask = new RewindRTask(picsUnit);
                        try {
                            rewindRTasks.addLast(rewindRTask);
                            rewindRTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }catch (Exception e){
                            rewindRTasks.remove(rewindRTask);
                        }
                    }

                    // Cancels the unfinished load of the dropped oldest picture and closes its
                    // stream.
                    AsyncTask<Void, Bitmap, Void> task = firstPicsUnit.task;
                    if (task != null && task.getStatus() != AsyncTask.Status.FINISHED){
                        task.cancel(true);
                        RewindRTask castTask = (RewindRTask) task;
                        castTask.closeInputStream();
                    }

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Restarts auto-advance at once; liveRunnable keeps rescheduling itself from there.
     */
    public void resumeScroll(){
        livehandler.post(liveRunnable);
    }

    /**
     * One picture. rewindTime is its time in ms and its bitmapCash key; visibleTime is its label;
     * switchTime is the form passed to switchChannel; task is the latest loader, attached in a
     * task constructor.
     */
    class PicsUnit {
        long rewindTime;
        StringBuilder visibleTime = new StringBuilder();
        String url;
        Bitmap bitmap;
        AsyncTask<Void, Bitmap, Void> task;
        long switchTime;
    }

    /**
     * Loads the full-size image for a tapped picture and shows it on SwipeRewind. Any failure
     * gives null, and then nothing is shown.
     */
    class QualityPicTask extends AsyncTask<PicsUnit, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(PicsUnit... params) {
            Bitmap bitmap = null;
            try {
                PicsUnit picsUnit = params[0];
                // Cuts as many characters from the URL end as jpgThumb holds (five) and appends
                // .jpg, so a URL ending in s.jpg loses only the s.
                String fullSizeUrl = picsUnit.url.substring(0, picsUnit.url.length() - jpgThumb.length()) + ".jpg";
                InputStream inputStream = (InputStream) new URL(fullSizeUrl).getContent();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (Exception e) {
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                SwipeRewind swipeRewind = mainFragment.getSwipeRewind();
                if (swipeRewind != null) {
                    swipeRewind.setAndShowImage(result);
                }
            }
        }
    }

    /**
     * Every animate method returns false, meaning nothing was scheduled, so added and removed
     * pictures appear at once and isRunning stays false.
     */
    class NoAnimation extends android.support.v7.widget.SimpleItemAnimator {

        @Override
        public void runPendingAnimations() {
        }

        @Override
        public boolean animateRemove(RecyclerView.ViewHolder holder) {
            return false;
        }

        @Override
        public boolean animateAdd(RecyclerView.ViewHolder holder) {
            return false;
        }

        @Override
        public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
            return false;
        }

        @Override
        public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
            return false;
        }

        @Override
        public void endAnimation(RecyclerView.ViewHolder item) {
        }

        @Override
        public void endAnimations() {
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @Nullable ItemHolderInfo postLayoutInfo) {
            return false;
        }

        @Override
        public boolean animateAppearance(@NonNull RecyclerView.ViewHolder viewHolder, @Nullable ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
            return false;
        }

        @Override
        public boolean animatePersistence(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
            return false;
        }

        @Override
        public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
            return false;
        }
    }

    /**
     * Horizontal LinearLayoutManager that reports edge hits through overScroll.
     */
    class OverscrollLayoutManager extends LinearLayoutManager {

        public OverscrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public OverscrollLayoutManager(Context context) {
            super(context);
        }

        // Records the overscroll direction so onScrolled can load more pictures at that end
        @Override
        public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
            // super returns the distance actually scrolled, and an exception counts as 0. Whatever
            // part of dx could not scroll is the overscroll: dx 30 with 10 scrolled gives 20 to
            // the right. Returning that remainder as consumed lets RecyclerView still report a
            // scroll to onScrolled when the list is pinned at an end.
            int i = 0;
            try {
                i = super.scrollHorizontallyBy(dx, recycler, state);
            } catch (Exception e) {
            }
            int overscroll = dx - i;
            if (overscroll > 0) {
                overScroll = 1;
                return overscroll;
            } else if (overscroll < 0) {
                overScroll = -1;
                return overscroll;
            } else {
                return i;
            }
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Any exception from the layout pass is swallowed.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads one thumbnail in a worker thread; iterCounter 1 allows a single attempt. The stream is
     * held in a field so the UI thread can close it through closeInputStream and stop a blocked
     * read.
     */
    class RewindLTask extends AsyncTask<Void, Bitmap, Void> {
        PicsUnit picsUnit;
        int iterCounter = 1;
        InputStream inputStream;
        public RewindLTask(PicsUnit picsUnit) {
            this.picsUnit = picsUnit;
            this.picsUnit.task = this;
        }

        /**
         * Closes and forgets the stream, so a second call does nothing.
         */
        public void closeInputStream(){
            try {
                if (inputStream != null){
                    inputStream.close();
                }
            } catch (Exception e){
            } finally {
                inputStream = null;
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < iterCounter; i++) {
                try {
                    // Cancellation is checked before connecting, after opening and after decoding,
                    // so a cancelled load publishes nothing.
                    if (isCancelled()) {
                        return null;
                    }
                    URL url = new URL(picsUnit.url);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.disconnect();
                    // Only the connect timeout is set (5,000 ms); a read can be ended through
                    // closeInputStream.
                    urlConnection.setConnectTimeout(5000);
                    inputStream = urlConnection.getInputStream();
                    if (isCancelled()) {
                        return null;
                    }
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (isCancelled()) {
                        return null;
                    }
                    // The bitmap goes to onProgressUpdate on the UI thread, and finally closes the
                    // stream on every path.
                    publishProgress(bitmap);
                    return null;
                } catch (Exception e) {
                    if (isCancelled()) {
                        return null;
                    }
                }finally {
                    closeInputStream();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // The bitmap is stored in the picture even during a pinch, but the list is refreshed
            // and bitmapCash filled only when no pinch is moving views by hand.
            super.onProgressUpdate(values);
            try {
                Bitmap bitmap = values[0];
                if (bitmap != null) {
                    picsUnit.bitmap = bitmap;
                    if (!isPinching) {
                        adapter.notifyDataSetChanged();
                        Statics.bitmapCash.put(this.picsUnit.rewindTime, bitmap);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            closeInputStream();
            rewindLTasks.remove(this);
        }

        /**
         * AsyncTask's default onCancelled(Void) calls onCancelled(), so close and remove may run
         * twice; both do nothing the second time.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            closeInputStream();
            rewindLTasks.remove(this);
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
            closeInputStream();
            rewindLTasks.remove(this);
        }
    }

    /**
     * Same loader as RewindLTask, queued in rewindRTasks, for pictures appended at the newest end.
     */
    class RewindRTask extends AsyncTask<Void, Bitmap, Void> {
        PicsUnit picsUnit;
        int iterCounter = 1;

        InputStream inputStream;

        public RewindRTask(PicsUnit picsUnit) {
            this.picsUnit = picsUnit;
            this.picsUnit.task = this;
        }

        public void closeInputStream(){
            try {
                if (inputStream != null){
                    inputStream.close();
                }
            } catch (Exception e){
            } finally {
                inputStream = null;
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < iterCounter; i++) {
                try {
                    if (isCancelled()) {
                        return null;
                    }
                    URL url = new URL(picsUnit.url);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // Only the connect timeout is set; closeInputStream from the UI thread ends a
                    // blocked read.
                    urlConnection.setConnectTimeout(5000);
                    inputStream = urlConnection.getInputStream();
                    if (isCancelled()) {
                        return null;
                    }
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (isCancelled()) {
                        return null;
                    }
                    publishProgress(bitmap);
                    return null;
                } catch (Exception e) {
                    if (isCancelled()) {
                        return null;
                    }
                } finally {
                    closeInputStream();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            super.onProgressUpdate(values);
            try {
                Bitmap bitmap = values[0];
                if (bitmap != null) {
                    picsUnit.bitmap = bitmap;
                    // As in RewindLTask, refresh and caching wait until no pinch is in progress.
                    if (!isPinching) {
                        adapter.notifyDataSetChanged();
                        Statics.bitmapCash.put(this.picsUnit.rewindTime, bitmap);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            closeInputStream();
            rewindRTasks.remove(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            closeInputStream();
            rewindRTasks.remove(this);
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
            closeInputStream();
            rewindRTasks.remove(this);
        }
    }

    /**
     * Loads a thumbnail for a picture created by init, retrying every 500 ms after an error.
     */
    class InitTask extends AsyncTask<Void, Bitmap, Void> {
        PicsUnit picsUnit;

        public InitTask(PicsUnit picsUnit) {
            this.picsUnit = picsUnit;
            this.picsUnit.task = this;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Bitmap bitmap = null;
            // Retries only when loading throws; a finished attempt ends the task
            while (true) {
                try {
                    // cancel(true) interrupts the thread, so a sleeping retry throws, is caught,
                    // and this check then ends the loop.
                    if (bitmap != null || isCancelled()){
                        break;
                    }
                    InputStream inputStream = (InputStream) new URL(picsUnit.url).getContent();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    // A null result from decodeStream is published too; onProgressUpdate ignores
                    // it and the loop ends anyway.
                    publishProgress(bitmap);
                    inputStream.close();
                    break;
                } catch (Exception e) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception exp) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            super.onProgressUpdate(values);
            try {
                Bitmap bitmap = values[0];
                if (bitmap != null) {
                    picsUnit.bitmap = bitmap;
                    if (!isPinching){
                        adapter.notifyDataSetChanged();
                        Statics.bitmapCash.put(this.picsUnit.rewindTime, bitmap);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            initTasks.remove(this);
        }

        /**
         * Also reached through the default onCancelled(Void).
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            initTasks.remove(this);
        }
    }

    /**
     * Holds the pictures in time order, oldest at position 0. Each add and remove notifies its own
     * position, which NoAnimation shows at once.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        List<PicsUnit> data;

        public Adapter(List<PicsUnit> data) {
            this.data = data;
        }

        @NonNull
        @Override
        public Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pics, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Adapter.ViewHolder holder, int position) {
            PicsUnit picsUnit = data.get(position);
            // bitmap stays null until its load finishes, which leaves the image empty.
            holder.pic.setImageBitmap(picsUnit.bitmap);
            holder.time.setText(picsUnit.visibleTime);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        public void addLast(PicsUnit picsUnit) {
            data.add(picsUnit);
            notifyItemInserted(data.size() - 1);
        }

        public void addFirst(PicsUnit picsUnit) {
            data.add(0, picsUnit);
            notifyItemInserted(0);
        }

        public void removeLast() {
            int position = data.size() - 1;
            data.remove(position);
            notifyItemRemoved(position);
        }

        public void removeFirst() {
            data.remove(0);
            notifyItemRemoved(0);
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener {

            ImageView pic;
            TextView time;

            public ViewHolder(View view) {
                super(view);
                view.setOnClickListener(this);
                view.setOnTouchListener(this);
                pic = (ImageView) view.findViewById(R.id.picture);
                time = (TextView) view.findViewById(R.id.picsTime);
            }

            /**
             * Tapping a picture stops automatic movement, shows its thumbnail at once, stops all
             * strip loads, fetches the full-size image and switches the current channel to the
             * picture's switchTime. The touched view is cleared around switchChannel and set to
             * the tapped view afterwards.
             */
            @Override
            public void onClick(View v) {
                disableAutoScroll();
                PicsUnit picsUnit = data.get(getAdapterPosition());

                SwipeRewind swipeRewind = mainFragment.getSwipeRewind();
                if (swipeRewind != null) {
                    if (qualityPicTask != null) {
                        qualityPicTask.cancel(true);
                    }

                    swipeRewind.setAndShowImage(picsUnit.bitmap);
                    cancelTasks();

                    qualityPicTask = new QualityPicTask();
                    qualityPicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, picsUnit);
                }
                mainFragment.setTouchedView(null);
                mainFragment.switchChannel(MainFragment.getCurrentChannel(), picsUnit.switchTime);
                mainFragment.setTouchedView(v);
            }

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the click still reaches onClick.
                mainFragment.setTouchedView(null);
                return false;
            }
        }
    }
}
