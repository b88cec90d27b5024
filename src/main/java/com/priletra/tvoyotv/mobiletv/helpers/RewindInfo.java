/*
 * Shows a horizontal strip of thumbnail pictures, one for each moment of a rewind timeline, with
 * adjacent pictures rewindSpeed milliseconds apart, and keeps the left-edge, right-edge and speed
 * labels in step with it. The constructor wires the views, a RecyclerView with
 * OverscrollLayoutManager and NoAnimation, and a pinch detector, and sizes the strip from the
 * display width. init fills the adapter around a start time; scrolling then slides the time window
 * through rewindL and rewindR, which drop a picture at one end and add one at the other. Missing
 * bitmaps download in AsyncTasks that cache them in Statics.bitmapCash by time. Pinching picks a
 * new speed between one second and one hour and rebuilds the strip; tapping a picture shows it,
 * loads a larger version and switches the channel to its time.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.android.player.PriletraDecoder;
import com.priletra.tvoyotv.mobiletv.MainActivity;
import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.ui.custom.CustomPixRecycler;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;
import com.priletra.tvoyotv.mobiletv.util.Util;

import java.io.InputStream;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RewindInfo extends RecyclerView.OnScrollListener implements View.OnTouchListener,
        ScaleGestureDetector.OnScaleGestureListener
{
    /**
     * Set by the constructor, so getInstance returns the most recently built RewindInfo and null
     * before any has been built.
     */
    private static RewindInfo instance;

    public static RewindInfo getInstance()
    {
        return instance;
    }

    /**
     * Suffix passed to generatePicsURL for each thumbnail; QualityPicTask cuts this many
     * characters off the end of a thumbnail URL and appends ".jpg" to get the larger picture.
     */
    private final StringBuilder jpgThumb = new StringBuilder("s.jpg");

    public View getMainLayout()
    {
        return mainLayout;
    }

    /**
     * Bounds in milliseconds for the speed chosen by a pinch, applied in onScale; updateSpeed also
     * tests for hour to show its own label.
     */
    private final int hour = 3600 * 1000;
    private final int second = 1000;
    private View mainLayout;
    private MainFragment mainFragment;
    private CustomPixRecycler recyclerView;
    private Activity activity;
    private OverscrollLayoutManager layoutManager;
    private Adapter adapter;
    private long initialTime;
    /**
     * Size of the strip, set in initTools; init builds picNumber + 1 pictures.
     */
    private int picNumber;
    /**
     * Set to +1 or -1 by OverscrollLayoutManager when a scroll could not move the full distance;
     * onScrolled turns it into one rewindR or rewindL and resets it to 0.
     */
    private byte overScroll;
    /**
     * Whole second of the last time accepted by updateURL; a repeat of the same second is refused.
     */
    private long lastTime;
    /**
     * Each task deque holds the downloads still running; a task removes itself when it finishes or
     * is cancelled, and cancelTasks cancels and clears all three.
     */
    private ArrayDeque<RewindLTask> rewindLTasks = new ArrayDeque<>();
    private ArrayDeque<RewindRTask> rewindRTasks = new ArrayDeque<>();
    private ArrayDeque<InitTask> initTasks = new ArrayDeque<>();
    /**
     * Picture width in dp, read from a string resource; onScrolled divides scrolled dp by it to
     * get the number of pictures passed.
     */
    private float picWidth;
    /**
     * Set only by liveRunnable. While true, rewindR smooth-scrolls to the newest picture, and the
     * next onScrolled rebuilds the range labels and adds no delta.
     */
    private boolean scrollRecycler;
    /**
     * Milliseconds between neighbouring pictures; changed by a finished pinch or by the public
     * afterScroll.
     */
    private int rewindSpeed = 1000;
    private final StringBuilder timeSeparator = new StringBuilder(" : ");
    private TextView leftRangeView;
    private TextView speedView;
    private TextView rightRangeView;
    /**
     * Speed picked during a pinch; onScaleEnd adopts it as rewindSpeed only if it differs.
     */
    private int scaleSpeed;
    private long rightRange;
    private long leftRange;
    /**
     * Time of the centre picture while a pinch runs; -1 means not yet taken.
     */
    private long anchorTime = -1;
    private boolean isPinching;
    private ScaleGestureDetector pinch;
    private float x0;
    /**
     * Child views captured at pinch start; each view's tag holds its X offset from x0, which
     * animateScale scales.
     */
    private View[] visibleItems;
    private int visibleItemsCount;
    /**
     * Last seen first and last visible positions; both start at -1 so the first onScrolled always
     * sees a change.
     */
    private int firstVizibleItem = -1;
    private int lastVizibleItem = -1;
    /**
     * Makes rewindR run on every second change of the first visible position during rightward
     * scrolling; rewindR removes item 0, which lowers every position by one.
     */
    private boolean skipNextFirstChange;
    private QualityPicTask qualityPicTask;

    /**
     * initViews must run before initRecycler, which uses the recycler it finds. The adapter stays
     * null until init runs.
     */
    public RewindInfo(MainFragment mainFragment)
    {
        instance = this;
        this.mainFragment = mainFragment;
        activity = mainFragment.getActivity();
        initViews(mainFragment.getMainLayout());
        initRecycler();
        initTools();
    }

    public void show() {

    }

    /**
     * Scrolls by curVolume / 10 picture widths in pixels; for example curVolume 5 moves half a
     * picture. Nothing happens while the layout is INVISIBLE, and any exception is swallowed.
     */
    public void scroll(float curVolume)
    {
        try
        {
            int w = Util.getIntFromResById(activity, R.integer.rewindInfoPixW);
            if(mainLayout.getVisibility() != View.INVISIBLE)
            {
                float scroll = (curVolume / 10) * Util.dpToPixel(MainActivity.getInstance(), w);
                recyclerView.scrollBy((int) scroll, 0);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Stores the new speed before aligning, so later steps use the same spacing.
     */
    public void afterScroll(long swipeRewindTime, int speed)
    {
        rewindSpeed = speed;
        afterScroll(swipeRewindTime);
    }

    /**
     * Smooth-scrolls so the centre of the completely visible pictures moves toward
     * swipeRewindTime. The gap is cut to whole seconds and moved one picture width per second: a
     * target 5000 ms after the centre scrolls 5 widths right. Gaps under 2000 ms truncate to 0 or
     * 1 and cause no scroll.
     */
    private void afterScroll(long swipeRewindTime)
    {
        try
        {
            int firstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastVisItem = layoutManager.findLastCompletelyVisibleItemPosition();
            PicsUnit centerPicsUnit = adapter.data.get(firstVisItem + (lastVisItem - firstVisItem) / 2);
            long rewindTime = centerPicsUnit.rewindTime;
            long timeDiff = swipeRewindTime - rewindTime;

            int dir = timeDiff < 0 ? -1 : 1;
            timeDiff = Math.abs(timeDiff) / 1000;
            if(timeDiff > 1)
            {
                int w = Util.getIntFromResById(activity, R.integer.rewindInfoPixW);
                float imageWidth = Util.dpToPixel(MainActivity.getInstance(), w);
                float scroll = (timeDiff * imageWidth) * dir;
                recyclerView.smoothScrollBy((int) scroll, 0);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Besides hiding the layout, this stops live stepping and downloads. It sets isRewindDisable
     * so rewindL and rewindR do nothing, and zeroes lastTime so the next updateURL is not refused.
     * A second call while already hidden does nothing.
     */
    public void hide()
    {
        if(mainLayout.getVisibility() != View.INVISIBLE)
        {
            livehandler.removeCallbacks(liveRunnable);
            mainLayout.setVisibility(View.INVISIBLE);
            cancelTasks();
            Statics.isPicsRewindGoing = false;
            isRewindDisable = true;
            lastTime = 0;
        }
    }

    public QualityPicTask getQualityPicTask()
    {
        return qualityPicTask;
    }

    /**
     * Keeps the range labels and the picture window in step with each scroll step. The labels move
     * by dx converted to time: 40 dp with picWidth 80 at speed 2000 gives (40 / 80) * 2000 = 1000
     * ms. A leftward step also stops live stepping.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        super.onScrolled(recyclerView, dx, dy);

        if(dx < 0) // Scroll to the left
        {
            livehandler.removeCallbacks(liveRunnable);
            // After live stepping, the labels are rebuilt from the pictures: left from the first
            // completely visible one, right from the newest. If that lookup fails, the right edge
            // becomes the newest picture plus one step.
            if(scrollRecycler)
            {
                try
                {
                    int firstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                    PicsUnit firstVisPicsUnit = adapter.data.get(firstVisItem);
                    leftRange = firstVisPicsUnit.rewindTime;

                    setTimeToView(leftRange, leftRangeView, "d  MMM  HH : ");

                    PicsUnit lastVisPicsUnit = adapter.data.get(adapter.data.size() - 1);
                    rightRange = lastVisPicsUnit.rewindTime;
                }
                catch (Exception e)
                {
                    PicsUnit lastVisPicsUnit = adapter.data.get(adapter.data.size() - 1);
                    rightRange = lastVisPicsUnit.rewindTime;
                    rightRange += rewindSpeed;
                }
            }
        }

        float dxDp = Util.pixelToDp(activity, dx);

        int delta = (int) ((dxDp / picWidth) * rewindSpeed);

        // True while a live step posted through livehandler is pending; the labels then stay as
        // rewindR set them.
        if(livehandler.hasMessages(0))
        {
            return;
        }

        // This step came from the live smooth-scroll whose labels were just rebuilt, so it must
        // not shift them again.
        if (scrollRecycler == true)
        {
            scrollRecycler = false;
            delta = 0;
        }

        leftRange += delta;
        setTimeToView(leftRange, leftRangeView, "d  MMM  HH : ");

        rightRange += delta;
        setTimeToView(rightRange, rightRangeView, "d  MMM  HH : ");

        // During a pinch only the labels move; the list must not change under views that
        // animateScale is placing.
        if(isPinching)
            return;

        if (overScroll > 0)
        {
            rewindR();
            overScroll = 0;
        }

        if (overScroll < 0)
        {
            rewindL();
            overScroll = 0;
        }

        // When scrolling left and the last visible position changes, one older picture is added on
        // the left. The return skips the check of the first visible position for this step.
        int last = layoutManager.findLastVisibleItemPosition();
        if (last != lastVizibleItem)
        {
            if (dx < 0)
            {
                rewindL();
                lastVizibleItem = last;
                return;
            }

            lastVizibleItem = last;
        }

        int first = layoutManager.findFirstVisibleItemPosition();
        if (first != firstVizibleItem)
        {
            if (dx > 0)
            {
                if (skipNextFirstChange)
                {
                    skipNextFirstChange = false;
                    firstVizibleItem = first;
                }
                else
                {
                    rewindR();
                    firstVizibleItem = first;
                    skipNextFirstChange = true;
                }
            }
            else
                firstVizibleItem = first;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event)
    {
        mainFragment.setTouchedView(null);
        pinch.onTouchEvent(event);

        return isPinching;
    }

    public void forwardTouch(MotionEvent event)
    {
        recyclerView.onTouchEvent(event);
    }

    /**
     * Captures the laid-out children around the middle one. For example, 7 children give half 3:
     * the middle is first + 3, the left items are 0 to 2 and the right items 4 to 6. Each view's
     * tag stores its X offset from the middle view's X (x0). If the middle view is missing, the
     * pinch is refused and the detector gets false.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        isPinching = true;

        boolean result = true;
        int first = layoutManager.findFirstVisibleItemPosition();
        visibleItemsCount = layoutManager.getChildCount();
        visibleItems = new View[visibleItemsCount];

        int half = visibleItemsCount / 2;

        View middle = layoutManager.findViewByPosition(first + half);
        if(middle == null)
        {
            isPinching = false;
            result = false;
        }
        else
        {
            x0 = middle.getX();
            middle.setTag(0f);
            visibleItems[half] = middle;
            int i;

            for (i = 0; i < half; i++) // left items
            {
                View view = layoutManager.findViewByPosition(first + i);

                view.setTag(view.getX() - x0);
                visibleItems[i] = view;
            }

            for (i = half + 1; i < visibleItemsCount; i++) // right items
            {
                View view = layoutManager.findViewByPosition(first + i);

                view.setTag(view.getX() - x0);
                visibleItems[i] = view;
            }
        }

        return result;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        // Returning false from onScale keeps ScaleGestureDetector building the factor from the
        // start of the gesture, so speed is always derived from the speed before the pinch. For
        // example, rewindSpeed 4000 and factor 2 give 4000 / 4 = 1000 ms; spreading the fingers
        // shortens the step.
        float scale = detector.getScaleFactor();
        int speed = (int) (rewindSpeed / (scale * scale));

        // Rounds down to whole seconds: 2700 becomes 2000.
        speed = (speed / second) * second;

        // At a bound the speed is clamped and the spacing animation is capped at 1.2 or 0.8.
        if(speed < second)
        {
            speed = second;
            updateSpeed(speed);

            animateScale(Math.min(scale, 1.2f));
        }
        else if(speed > hour)
        {
            speed = hour;
            updateSpeed(speed);

            animateScale(Math.max(scale, 0.8f));
        }
        else
        {
            updateSpeed(speed);
            animateScale(scale);
        }

        return false;
    }

    /**
     * If the speed did not change, the pictures go back to their layout positions and the pinch
     * ends. Otherwise the strip is rebuilt at the new speed around the centre picture's time, or
     * around the decoder's visible time if no centre picture is found. isPinching is then cleared
     * by the runnable init posts.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        anchorTime = -1;

        if(rewindSpeed == scaleSpeed)
        {
            for (int i = 0; i < visibleItemsCount; i++)
                visibleItems[i].setTranslationX(0);

            visibleItems = null;
            isPinching = false;

            return;
        }

        long initTime = MHelper.GetDateTime64(PriletraDecoder.GetVisibleTime());
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        int last = layoutManager.findLastCompletelyVisibleItemPosition();
        int count = last - first + 1;
        int index = first + count / 2;

        try
        {
            PicsUnit picsUnit = adapter.data.get(index);
            initTime = picsUnit.rewindTime;
        }
        catch (Exception e)
        {

        }

        visibleItems = null;

        rewindSpeed = scaleSpeed;
        init(initTime);
    }

    /**
     * getRealSize exists from API 17, which is why initTools checks SDK_INT > 16 first.
     */
    @SuppressLint("NewApi")
    private void fillPoint(Point point)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealSize(point);
    }

    private void initViews(View view)
    {
        mainLayout = view.findViewById(R.id.rewindInfoPicsLayout);
        recyclerView = (CustomPixRecycler) mainLayout.findViewById(R.id.rewindInfoPicsList);
        leftRangeView = (TextView) mainLayout.findViewById(R.id.leftInfoTime);
        speedView = (TextView) mainLayout.findViewById(R.id.rewindInfoSpeed);
        rightRangeView = (TextView) mainLayout.findViewById(R.id.rightInfoTime);
    }

    /**
     * Sizes the strip to three screens plus margin: a 360 dp display with picWidth 80 gives 360 /
     * 80 = 4, then 5, then picNumber 15.
     */
    private void initTools()
    {
        Point point;

        if(Build.VERSION.SDK_INT > 16)
        {
            point = new Point();
            fillPoint(point);
        }
        else
        {
            point = Util.getDisplayPoint(activity);
        }

        float displayWidth = Util.pixelToDp(activity, point.x);

        picWidth = Integer.valueOf(Util.getStrFromResById(activity, R.string.rewindPicWidth));
        picNumber = (int) (displayWidth / picWidth);
        picNumber++;
        picNumber *= 3;
        Util.log("rewinf info: " + String.valueOf(picNumber));
    }

    /**
     * This object handles scrolling, touches and scale gestures for the recycler.
     */
    private void initRecycler()
    {
        layoutManager = new OverscrollLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new NoAnimation());
        recyclerView.setOnScrollListener(this);
        recyclerView.setOnTouchListener(this);
        pinch = new ScaleGestureDetector(activity, this);
    }

    private void cancelTasks()
    {
        cancelItasks();
        cancelLtasks();
        cancelRtasks();
    }

    private void cancelItasks()
    {
        for(InitTask initTask : initTasks)
            if(initTask.getStatus() != AsyncTask.Status.FINISHED)
                initTask.cancel(true);

        initTasks.clear();
    }

    private void cancelLtasks()
    {
        for(RewindLTask rewindLTask : rewindLTasks)
            if(rewindLTask.getStatus() != AsyncTask.Status.FINISHED)
                rewindLTask.cancel(true);

        rewindLTasks.clear();
    }

    private void cancelRtasks()
    {
        for(RewindRTask rewindRTask : rewindRTasks)
            if(rewindRTask.getStatus() != AsyncTask.Status.FINISHED)
                rewindRTask.cancel(true);

        rewindRTasks.clear();
    }

    /**
     * Shows the new speed and moves the range labels around a fixed centre time. The speed label
     * is the millisecond value formatted as minutes and seconds, except at one hour.
     */
    private void updateSpeed(int speed)
    {
        scaleSpeed = speed;

        if(speed == hour)
            speedView.setText("60 : 00");
        else
        {
            setTimeToView(speed, speedView, "");

            // anchorTime is fixed at the first call of a pinch, so every onScale recomputes the
            // ranges around the same middle time. It is reset in onScaleEnd and in init.
            if(anchorTime == -1)
            {
                // Before init has built an adapter, only the speed label changes.
                if(adapter == null || adapter.data == null)
                    return;

                int first = layoutManager.findFirstCompletelyVisibleItemPosition();
                int last = layoutManager.findLastCompletelyVisibleItemPosition();
                int count = last - first + 1;
                int index = first + count / 2;

                try
                {
                    PicsUnit picsUnit = adapter.data.get(index);
                    if(anchorTime == -1)
                        anchorTime = picsUnit.rewindTime;
                }
                catch (Exception e)
                {
                    Util.log("updateSpeed");
                }
            }

            // The left edge lies one step further out than the right. For example, quarter 5 and
            // speed 2000 put the left edge 12 s before anchorTime and the right edge 10 s after.
            int quarter = picNumber / 4;
            leftRange = anchorTime - scaleSpeed * (quarter + 1);
            setTimeToView(leftRange, leftRangeView, "d  MMM  HH : ");

            rightRange = anchorTime + scaleSpeed * quarter;
            setTimeToView(rightRange, rightRangeView, "d  MMM  HH : ");
        }
    }

    /**
     * The pattern is prefix + "mm : ss" in Locale.US; the "d  MMM  HH : " prefix used for the
     * range labels adds day, month name and hour. A new SimpleDateFormat is made on each call.
     */
    private void setTimeToView(long time, TextView view, String prefix)
    {
        Date date = new Date(time);
        Format formatter = new SimpleDateFormat(prefix + "mm : ss", Locale.US);
        view.setText(formatter.format(date));
    }

    /**
     * Spreads or squeezes the captured pictures around the middle one, which stays put. Offsets
     * grow by the cube root of the factor: factor 8 doubles every gap, so a view 100 px right of
     * x0 moves to 200 px.
     */
    private void animateScale(float scale)
    {
        if(visibleItems.length == 0)
            return;

        float cubeRoot = (float) Math.cbrt(scale);

        int half = visibleItemsCount / 2;
        int i;

        for (i = half - 1; i >= 0; i--)
        {
            View view = visibleItems[i];
            float x1 = (Float) view.getTag() * cubeRoot + x0;
            view.setX(x1);
        }

        for (i = half + 1; i < visibleItemsCount; i++)
        {
            View view = visibleItems[i];
            float x1 = (Float) view.getTag() * cubeRoot + x0;
            view.setX(x1);
        }
    }

    /**
     * Hides the top bar, lower bar and pager through the fragment.
     */
    private void hideControls()
    {
        mainFragment.topBar(false);
        mainFragment.loBar(false);
        mainFragment.slidePager(false);
    }

    /**
     * True after hide and false after init; while true, rewindL and rewindR return at once.
     */
    private boolean isRewindDisable;

    /**
     * Rebuilds the strip around startTime with picNumber + 1 pictures in ascending time order.
     * With picNumber 15, quarter 3 gives 4 pictures at startTime and after, then 12 before it;
     * each is inserted at index 0, so startTime ends at index 12. cancelTasks and lastTime = 0
     * make sure old downloads stop and the first time is accepted. If updateURL refuses a time,
     * init returns early with a partial list and no notify.
     */
    private void init(long startTime)
    {
        cancelTasks();
        lastTime = 0;

        adapter = new Adapter(new ArrayList<PicsUnit>());
        recyclerView.setAdapter(adapter);

        initialTime = startTime;

        int i;
        for (i = picNumber / 4; i >= 0; i--)
        {
            long initTime = initialTime + rewindSpeed * i;
            PicsUnit picsUnit = new PicsUnit();
            updateURL(initTime, picsUnit);
            if(picsUnit.url == null)
                return;
            adapter.data.add(0, picsUnit);
            // Cached bitmaps are used at once; others load in an InitTask. If the executor refuses
            // the task, it leaves the deque and the picture stays blank.
            Bitmap bitmap = Statics.bitmapCash.get(picsUnit.rewindTime);

            if(bitmap == null)
            {
                InitTask initTask = new InitTask(picsUnit);
                initTasks.addLast(initTask);

                try
                {
                    initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch (Exception e)
                {
                    initTasks.removeLast();
                }
            }
            else
                picsUnit.bitmap = bitmap;
        }

        for (i = 1; i <= picNumber - picNumber / 4; i++)
        {
            long initTime = initialTime - rewindSpeed * i;
            PicsUnit picsUnit = new PicsUnit();
            updateURL(initTime, picsUnit);
            if(picsUnit.url == null)
                return;
            adapter.data.add(0, picsUnit);
            Bitmap bitmap = Statics.bitmapCash.get(picsUnit.rewindTime);

            if(bitmap == null)
            {
                InitTask initTask = new InitTask(picsUnit);
                initTasks.addLast(initTask);

                try
                {
                    initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e)
                {
                    initTasks.removeLast();
                }
            }
            else
                picsUnit.bitmap = bitmap;
        }

        // Items were added to data directly, so one range insert covers all picNumber + 1 of them.
        adapter.notifyItemRangeInserted(0, picNumber + 1);

        recyclerView.scrollToPosition(picNumber);
        recyclerView.setVisibility(View.VISIBLE);

        isRewindDisable = false;

        // time retrieving
        recyclerView.post(new Runnable()
        {
            @Override
            public void run()
            {
                anchorTime = -1;
                updateSpeed(rewindSpeed);
                isPinching = false;
            }
        });
    }

    /**
     * Moves the window one step into the past and keeps the list size fixed: a picture one
     * rewindSpeed before the oldest is added on the left, and the newest is removed. The removed
     * picture's download is cancelled if still running. A refused time, an empty list or any other
     * exception leaves the strip unchanged past that point.
     */
    private void rewindL()
    {
        long time = 0;
        PicsUnit picsUnit;

        try
        {
            if(isRewindDisable)
                return;

            boolean isAdded = false;

            PicsUnit lastUnit = null;
            Bitmap bitmap;

            PicsUnit firstUnit = adapter.data.get(0);

            time = firstUnit.rewindTime - rewindSpeed;

            picsUnit = new PicsUnit();
            updateURL(time, picsUnit);
            if(picsUnit.url == null)
                return;

            lastUnit = adapter.data.get(adapter.data.size() - 1);
            adapter.removeLast();

            bitmap = Statics.bitmapCash.get(picsUnit.rewindTime);
            if(bitmap != null)
            {
                isAdded = true;
                picsUnit.bitmap = bitmap;
                adapter.addFirst(picsUnit);
            }

            if(!isAdded)
            {
                adapter.addFirst(picsUnit);
                RewindLTask rewindLTask = new RewindLTask(picsUnit);
                rewindLTasks.addLast(rewindLTask);
                rewindLTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if(lastUnit != null)
            {
                AsyncTask<Void, Bitmap, Void> task = lastUnit.task;
                if(task != null)
                    if(task.getStatus() != AsyncTask.Status.FINISHED)
                        task.cancel(true);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Moves the window one step toward the present. If the next time counts as live, the right
     * label reads "Live" and liveRunnable is posted after rewindSpeed ms instead of adding
     * anything. Otherwise the oldest picture is removed and a new one is added on the right, its
     * bitmap taken from the cache or a RewindRTask.
     */
    private void rewindR()
    {
        long time;
        PicsUnit picsUnit;

        try
        {
            if(isRewindDisable)
                return;

            boolean isAdded = false;

            PicsUnit prevUnit = adapter.data.get(adapter.data.size() - 1);

            time = prevUnit.rewindTime + rewindSpeed;

            if(RewindHelper.isLive(time))
            {
                rightRangeView.setText("Live");

                if(!livehandler.hasMessages(0))
                    livehandler.postDelayed(liveRunnable, rewindSpeed);

                return;
            }

            picsUnit = new PicsUnit();
            updateURL(time, picsUnit);
            if(picsUnit.url == null)
                return;

            // prevUnit now refers to the removed first picture, so the cancel at the end stops its
            // download rather than that of the newest one.
            prevUnit = adapter.data.get(0);
            adapter.removeFirst();

            Bitmap bitmap = Statics.bitmapCash.get(picsUnit.rewindTime);

            if(bitmap != null)
            {
                isAdded = true;
                picsUnit.bitmap = bitmap;
                adapter.addLast(picsUnit);

                if(scrollRecycler)
                {
                    recyclerView.smoothScrollToPosition(adapter.data.size() - 1);

                    int firstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition() - 1;
                    PicsUnit firstVisPicsUnit = adapter.data.get(firstVisItem);

                    setTimeToView(firstVisPicsUnit.rewindTime, leftRangeView, "d  MMM  HH : ");
                }
            }

            if(!isAdded)
            {
                adapter.addLast(picsUnit);

                if(scrollRecycler)
                {
                    recyclerView.smoothScrollToPosition(adapter.data.size() - 1);

                    int firstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition() - 1;
                    PicsUnit firstVisPicsUnit = adapter.data.get(firstVisItem);

                    setTimeToView(firstVisPicsUnit.rewindTime, leftRangeView, "d  MMM  HH : ");
                }

                RewindRTask rewindRTask = new RewindRTask(picsUnit);
                rewindRTasks.addLast(rewindRTask);
                rewindRTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if(prevUnit != null)
            {
                AsyncTask<Void, Bitmap, Void> task = prevUnit.task;
                if(task != null)
                    if(task.getStatus() != AsyncTask.Status.FINISHED)
                        task.cancel(true);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void updateURL(long time, PicsUnit picsUnit)
    {
        // A time in the same whole second as the previous call is skipped and url stays null.
        // Callers treat that as "stop adding". hide and init reset lastTime so the next call is
        // not skipped.
        long seconds = time / 1000;
        if(lastTime == seconds)
            return;
        lastTime = seconds;

        // rewindTime keeps milliseconds for spacing and cache keys; switchTime is the 64-bit form
        // used for channel switching. visibleTime is its hour, minute and second joined with " :
        // ".
        picsUnit.rewindTime = time;
        long time64 = MHelper.GetTime64Date(new Date(time));
        picsUnit.switchTime = time64;

        picsUnit.url = RewindHelper.generatePicsURL(time, jpgThumb);

        StringBuilder strHour = MHelper.Format02(MHelper.GetHour64(time64));
        StringBuilder strMinute = MHelper.Format02(MHelper.GetMinute64(time64));
        StringBuilder strSecond = MHelper.Format02(MHelper.GetSecond64(time64));

        picsUnit.visibleTime = strHour.append(timeSeparator).append(strMinute).append(timeSeparator).append(strSecond);
    }

    /**
     * The outer class changes data directly in init; addFirst and addLast insert and removeFirst
     * and removeLast delete, each notifying the single item change.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder>
    {
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener
        {
            private ImageView pic;
            private TextView time;

            public ViewHolder(View view)
            {
                super(view);

                view.setOnClickListener(this);
                view.setOnTouchListener(this);
                pic = (ImageView) view.findViewById(R.id.picture);
                time = (TextView) view.findViewById(R.id.picsTime);
            }

            /**
             * Cancels the previous full-size load, shows the thumbnail at once and stops the strip
             * downloads, then loads the full-size picture. The touched view is cleared during the
             * channel switch and set to this item afterward.
             */
            @Override
            public void onClick(View v)
            {
                PicsUnit picsUnit = data.get(getAdapterPosition());

                SwipeRewind swipeRewind = mainFragment.getSwipeRewind();
                if(swipeRewind != null)
                {
                    if(qualityPicTask != null)
                        qualityPicTask.cancel(true);

                    swipeRewind.setAndShowImage(picsUnit.bitmap);
                    cancelTasks();
                    qualityPicTask = new QualityPicTask();
                    qualityPicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, picsUnit);
                }

                mainFragment.setTouchedView(null);
                // switchTime is the 64-bit time from updateURL that the channel switch seeks to.
                mainFragment.switchChannel(MainFragment.getCurrentChannel(), picsUnit.switchTime);
                mainFragment.setTouchedView(v);
            }

            /**
             * Returning false lets the click still be delivered after the touched view is cleared.
             */
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event)
            {
                mainFragment.setTouchedView(null);

                return false;
            }
        }

        private List<PicsUnit> data;

        public Adapter(List<PicsUnit> data)
        {
            this.data = data;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pics_info, parent, false);
            return new ViewHolder(v);
        }

        /**
         * A picture whose download has not finished binds a null bitmap and is rebound when a task
         * calls notifyDataSetChanged.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            PicsUnit picsUnit = data.get(position);

            holder.pic.setImageBitmap(picsUnit.bitmap);
            holder.time.setText(picsUnit.visibleTime);
        }

        @Override
        public int getItemCount()
        {
            return data.size();
        }

        public void addLast(PicsUnit picsUnit)
        {
            data.add(picsUnit);
            notifyItemInserted(data.size() - 1);
        }

        public void addFirst(PicsUnit picsUnit)
        {
            data.add(0, picsUnit);
            notifyItemInserted(0);
        }

        public void removeLast()
        {
            int position = data.size() - 1;
            data.remove(position);
            notifyItemRemoved(position);
        }

        public void removeFirst()
        {
            data.remove(0);
            notifyItemRemoved(0);
        }
    }

    /**
     * Downloads one picture for init and hands it to the UI thread through publishProgress.
     * Linking itself to the unit lets rewindL and rewindR cancel it when that unit leaves the
     * strip. During a pinch the bitmap is stored on the unit but not cached and no refresh is
     * made. A failed download publishes nothing.
     */
    private class InitTask extends AsyncTask<Void, Bitmap, Void>
    {
        private PicsUnit picsUnit;

        public InitTask(PicsUnit picsUnit)
        {
            this.picsUnit = picsUnit;
            this.picsUnit.task = this;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                URL url = new URL(picsUnit.url);
                InputStream inputStream = (InputStream) url.getContent();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                publishProgress(bitmap);
                inputStream.close();
            }
            catch (Exception e)
            {

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values)
        {
            super.onProgressUpdate(values);

            try
            {
                Bitmap bitmap = values[0];
                if(bitmap != null)
                {
                    picsUnit.bitmap = bitmap;

                    if(isPinching)
                        return;

                    adapter.notifyDataSetChanged();
                    Statics.bitmapCash.put(picsUnit.rewindTime, bitmap);
                    Util.log("loading center image");
                }
            }
            catch (Exception e)
            {

            }
        }

        /**
         * The task leaves initTasks on completion or cancellation, so the deque holds only running
         * tasks.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            initTasks.remove(this);
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            initTasks.remove(this);
        }
    }

    /**
     * Works like InitTask for a picture added on the left by rewindL, and uses rewindLTasks.
     */
    private class RewindLTask extends AsyncTask<Void, Bitmap, Void>
    {
        private PicsUnit picsUnit;

        public RewindLTask(PicsUnit picsUnit)
        {
            this.picsUnit = picsUnit;
            this.picsUnit.task = this;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                URL url = new URL(picsUnit.url);
                InputStream inputStream = (InputStream) url.getContent();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                publishProgress(bitmap);
                inputStream.close();
            }
            catch (Exception e)
            {

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values)
        {
            super.onProgressUpdate(values);

            try
            {
                Bitmap bitmap = values[0];
                if(bitmap != null)
                {
                    picsUnit.bitmap = bitmap;

                    if(isPinching)
                        return;

                    adapter.notifyDataSetChanged();
                    Statics.bitmapCash.put(picsUnit.rewindTime, bitmap);
                    Util.log("loading left image: " + String.valueOf(picsUnit.rewindTime));
                }
            }
            catch (Exception e)
            {

            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            rewindLTasks.remove(this);
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            rewindLTasks.remove(this);
        }
    }

    /**
     * Works like InitTask for a picture added on the right by rewindR, and uses rewindRTasks.
     */
    private class RewindRTask extends AsyncTask<Void, Bitmap, Void>
    {
        private PicsUnit picsUnit;

        public RewindRTask(PicsUnit picsUnit)
        {
            this.picsUnit = picsUnit;
            this.picsUnit.task = this;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                Util.log("loading right image");
                URL url = new URL(picsUnit.url);
                InputStream inputStream = (InputStream) url.getContent();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                publishProgress(bitmap);
                inputStream.close();
            }
            catch (Exception e)
            {

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values)
        {
            super.onProgressUpdate(values);

            try
            {
                Bitmap bitmap = values[0];
                if(bitmap != null)
                {
                    picsUnit.bitmap = bitmap;

                    if(isPinching)
                        return;

                    adapter.notifyDataSetChanged();
                    Statics.bitmapCash.put(picsUnit.rewindTime, bitmap);
                }
            }
            catch (Exception e)
            {

            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            rewindRTasks.remove(this);
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            rewindRTasks.remove(this);
        }
    }

    /**
     * One picture slot: bitmap is null until loaded, task is its running download if any, and
     * visibleTime is the label under the picture.
     */
    private class PicsUnit
    {
        private Bitmap bitmap;
        private String url;
        private long rewindTime;
        private long switchTime;
        private StringBuilder visibleTime = new StringBuilder();
        private AsyncTask<Void, Bitmap, Void> task;
    }

    /**
     * Turns blocked scrolling into overscroll signals. If super scrolls 10 of a requested 30 px,
     * diff is 20, overScroll becomes 1 and 20 is returned. An exception from super counts as no
     * scroll, so the whole dx becomes overscroll. A full scroll returns the amount scrolled and
     * leaves overScroll as it was.
     */
    private class OverscrollLayoutManager extends LinearLayoutManager
    {
        public OverscrollLayoutManager(Context context, int orientation, boolean reverseLayout)
        {
            super(context, orientation, reverseLayout);
        }

        public OverscrollLayoutManager(Context context)
        {
            super(context);
        }

        @Override
        public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state)
        {
            int scrolled = 0;

            try
            {
                scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            }
            catch (Exception e)
            {
            }

            int diff = dx - scrolled;

            if (diff > 0)
                overScroll = 1;
            else if (diff < 0)
                overScroll = -1;
            else
                return scrolled;
            return diff;
        }

        /**
         * Exceptions thrown during layout are swallowed.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
        {
            try
            {
                super.onLayoutChildren(recycler, state);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Every animate method returns false and isRunning is false, so no pending animations are
     * requested and inserts and removals show at once.
     */
    private class NoAnimation extends RecyclerView.ItemAnimator
    {

        @Override
        public void endAnimation(RecyclerView.ViewHolder item)
        {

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

        @Override
        public void runPendingAnimations()
        {

        }

        @Override
        public void endAnimations()
        {

        }

        @Override
        public boolean isRunning()
        {
            return false;
        }

        public boolean animateRemove(RecyclerView.ViewHolder holder)
        {
            return false;
        }

        public boolean animateAdd(RecyclerView.ViewHolder holder)
        {
            return false;
        }

        public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY)
        {
            return false;
        }

        public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop)
        {
            return false;
        }
    }

    /**
     * Created on the thread that builds RewindInfo and runs liveRunnable there; hide and leftward
     * scrolling remove pending steps.
     */
    private Handler livehandler = new Handler();

    /**
     * Steps toward the newest picture once every rewindSpeed ms. Setting scrollRecycler makes
     * rewindR scroll to the end and rebuild the left label.
     */
    private Runnable liveRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            scrollRecycler = true;

            rewindR();
            // rewindR posts the next step itself at the live edge.
            if(!livehandler.hasMessages(0))
                livehandler.postDelayed(liveRunnable, rewindSpeed);
        }
    };

    /**
     * Loads the larger picture for a tapped thumbnail and shows it in SwipeRewind in place of the
     * thumbnail. Any failure returns null and the thumbnail stays.
     */
    private class QualityPicTask extends AsyncTask<PicsUnit, Void, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(RewindInfo.PicsUnit... params)
        {
            Bitmap bitmap = null;

            try
            {
                PicsUnit picsUnit = params[0];

                String fullSizeUrl = picsUnit.url.substring(0, picsUnit.url.length() - jpgThumb.length()) + ".jpg";

                URL url = new URL(fullSizeUrl);
                InputStream inputStream = (InputStream) url.getContent();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
            catch (Exception e)
            {

            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            super.onPostExecute(result);

            if(result != null)
            {
                SwipeRewind swipeRewind = mainFragment.getSwipeRewind();
                if(swipeRewind != null)
                {
                    swipeRewind.setAndShowImage(result);
                }
            }
        }
    }
}
