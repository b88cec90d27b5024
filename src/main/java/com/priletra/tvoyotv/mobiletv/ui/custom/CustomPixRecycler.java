/*
 * A RecyclerView that never takes touch events away from its child views, so each touch goes to
 * the child under it first and the list handles only what the children leave.
 */
package com.priletra.tvoyotv.mobiletv.ui.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomPixRecycler extends RecyclerView {
    public CustomPixRecycler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomPixRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPixRecycler(Context context) {
        super(context);
    }

    /**
     * Returning false on every event means this list never steals a gesture its children have
     * started.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return false;
    }
}
