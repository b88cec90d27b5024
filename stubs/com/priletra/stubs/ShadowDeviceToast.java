/*
 * Stand-in for the device's android.widget.Toast where Robolectric differs from a device: under
 * Robolectric a text toast has no view and is never on screen, while on a device (targetSdk below
 * 30) Toast.makeText gives a view, a LinearLayout whose child 0 is the TextView with the text,
 * and that view is on screen (isShown) from show() until the toast's time is up or it is
 * cancelled. MainActivity.onBackPressed relies on both, for its short toast; only short text
 * toasts get the view here (long ones stay as Robolectric has them). Listed under shadows= in
 * src/test/resources/robolectric.properties; everything else stays Robolectric's ShadowToast.
 */
package com.priletra.stubs;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@Implements(Toast.class)
public class ShadowDeviceToast extends ShadowToast {

    /** A device's LENGTH_SHORT time. */
    static final long SHORT_MS = 2000;

    private View textView;
    private boolean attached;
    private final Runnable hide = this::detach;

    @Implementation
    @Override
    protected View getView() {
        View v = super.getView();
        if (v != null) return v;
        if (getDuration() != Toast.LENGTH_SHORT) return null;
        if (textView == null) {
            Object text = ReflectionHelpers.getField(this, "text");
            if (text == null) return null;
            Context c = RuntimeEnvironment.getApplication();
            LinearLayout layout = new LinearLayout(c);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView message = new TextView(c);
            message.setId(android.R.id.message);
            message.setText(text.toString());
            layout.addView(message);
            textView = layout;
        }
        return textView;
    }

    @Implementation
    @Override
    protected void show() {
        super.show();
        View v = getView();
        if (v == null) return;
        Handler main = new Handler(Looper.getMainLooper());
        main.removeCallbacks(hide);
        if (!attached) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            windowManager().addView(v, lp);
            attached = true;
        }
        main.postDelayed(hide, SHORT_MS);
    }

    @Implementation
    @Override
    protected void cancel() {
        super.cancel();
        new Handler(Looper.getMainLooper()).removeCallbacks(hide);
        detach();
    }

    private void detach() {
        if (attached) {
            attached = false;
            windowManager().removeViewImmediate(getView());
        }
    }

    private static WindowManager windowManager() {
        return (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
    }
}
