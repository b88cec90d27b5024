/*
 * A LinearLayoutManager built from a context only, so it keeps the default vertical, non-reversed
 * layout.
 */
package com.priletra.android.tools.customui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class CustomRecyclerLayout extends LinearLayoutManager {

    public CustomRecyclerLayout(Context context) {
        super(context);
    }
}
