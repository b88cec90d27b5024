/*
 * A ViewPager whose swiping depends on global flags in Statics and on the state of the
 * MainFragment singleton. While sharing is on or the channel list is empty, it neither handles nor
 * intercepts touches. In landscape it decides on each ACTION_DOWN whether paging is allowed, using
 * the pager's horizontal position against the display width, and keeps that decision in
 * pagingEnabled for the rest of the gesture. When paging is refused, it asks MainFragment to show
 * slide page 0 instead. Any exception thrown while measuring the pager or its children is caught
 * and discarded.
 */
package com.priletra.tvoyotv.mobiletv.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.priletra.tvoyotv.mobiletv.helpers.Statics;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;
import com.priletra.tvoyotv.mobiletv.util.Util;

public class CustomViewPager extends ViewPager {
    /**
     * Read on every intercepted event. It is changed by ACTION_DOWN in landscape and by
     * setPagingEnabled.
     */
    private boolean pagingEnabled;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (Statics.sharing) {
            return false;
        }

        // With no channels nothing is consumed, so the pager cannot be dragged; otherwise the
        // normal ViewPager handling runs.
        return !Statics.isChannelsEmpty && super.onTouchEvent(ev);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (Statics.sharing || Statics.isChannelsEmpty)
            return false;

        boolean intercept = false;

        MainFragment mainFragment = MainFragment.getInstance();
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        // MainFragment may be null or detached, and then getResources throws. In that case the
        // plain ViewPager interception is used instead.
        try {
            orientation = mainFragment
                    .getResources().getConfiguration().orientation;
        } catch (Exception e) {
            return super.onInterceptTouchEvent(ev);
        }
        // The position rules below apply only in landscape. Portrait always behaves like a normal
        // ViewPager.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return super.onInterceptTouchEvent(ev);
        }

        Activity activity = mainFragment.getActivity();
        if (activity == null) {
            return super.onInterceptTouchEvent(ev);
        }

        Point point = Util.getDisplayPoint(activity);
        // deltaX is zero only when the pager's right edge meets the display's right edge. Example:
        // display 1920 wide, pager 1280 wide at x 640 gives |640 - 640| = 0. The same pager at x 0
        // gives 640.
        double deltaX = Math.abs(getX() - (point.x - getWidth()));
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {

            // Only ACTION_DOWN sets pagingEnabled; the later events of the same gesture reuse that
            // decision.
            case MotionEvent.ACTION_DOWN:
                // If the pager is shifted and swiping is off, this gesture is not intercepted.
                // MainFragment is told to show slide page 0 and isSlideFull is set.
                if (deltaX != 0 && !Statics.enableSwipeOnViewPager) {
                    mainFragment.showSlidePager(0, false);
                    MainFragment.isSlideFull = true;
                    pagingEnabled = false;
                    intercept = false;

                } else {
                    pagingEnabled = true;
                }
                break;
        }

        if (pagingEnabled) {
            // Before the ViewPager may intercept, the channel list is enabled again if it exists.
            ListView channelListView = mainFragment.getChannelListView();

            if (channelListView != null) {
                channelListView.setEnabled(true);
            }
            intercept = super.onInterceptTouchEvent(ev);
        }

        return intercept;
    }

    /**
     * A value set here lasts only until the next landscape ACTION_DOWN, which overwrites it.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exception from the base measure is caught and discarded, so onMeasure never throws.
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Exception e) {
        }
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec,
                                           int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        try {
            super.measureChildWithMargins(child,
                    parentWidthMeasureSpec,
                    widthUsed,
                    parentHeightMeasureSpec,
                    heightUsed);
        } catch (Exception e) {
        }
    }
}
