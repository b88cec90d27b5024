/*
 * Static helpers for an Android app's screens: activity and action bar setup, text styling, popups
 * and toasts, resource lookups, device and network details, and shutting down the shared player.
 * Calls such as create, getStrFromRes, getColorFromRes, getDisplayPoint and log are unqualified
 * and not declared here, so they resolve to the inherited base class. The class holds no state of
 * its own. Only stopDecoder touches shared state, the static Statics.decoder. Most methods take an
 * Activity only as the context for system services, resources or dialogs.
 */
package com.priletra.tvoyotv.mobiletv.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priletra.android.player.PriletraDecoder;
import com.priletra.tvoyotv.mobiletv.helpers.Statics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * The app's helpers on top of the tools library's Util, whose members it inherits.
 */
public class Util extends com.priletra.android.tools.Util {

    public static void setup(Activity activity, int layout) {
        activity.setContentView(layout);
    }

    /**
     * The home button goes back: each activity handles it in onOptionsItemSelected.
     */
    public static void setActionBar(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * No font file ships with the app, so every font type gets the system typeface.
     */
    public static void setFont(TextView textView, Activity activity, int fontType) {
        textView.setTypeface(Typeface.DEFAULT);
    }

    public static void underlineText(TextView textView) {
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    //DIALOGS AND TOASTS
    public static Dialog create(Activity activity, boolean cancelable, boolean canceledOnTouchOutside, int layout) {
        // Always passes true for the extra flag of the five-argument overload, so callers of this
        // form cannot change it.
        return create(activity, cancelable, canceledOnTouchOutside, true, layout);
    }

    public static Dialog showErrorPopup(Activity activity, String text) {
        return showErrorPopup(activity, text, null);
    }

    /**
     * OK dismisses the popup, or, when a listener is given, calls it instead.
     */
    public static Dialog showErrorPopup(Activity activity, String text, View.OnClickListener onClickListener) {
        // A null listener on the positive button keeps the dialog's built-in behaviour, which
        // dismisses it on click.
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
        // getButton only returns the button once show() has run, so the override must come after
        // show(). Setting the listener on the button itself replaces the automatic dismiss, so a
        // given listener must close the dialog itself if it should close.
        if (onClickListener != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onClickListener);
        }
        return dialog;
    }

    /**
     * Shows the hint that the view carries as its content description.
     */
    public static Dialog showHintPopup(Activity activity, View view) {
        // The builder adds no buttons, so this popup is closed only by the usual cancel gestures.
        return new AlertDialog.Builder(activity).setMessage(view.getContentDescription()).show();
    }

    public static void toast(Activity activity, String text, boolean longLength) {
        Toast.makeText(activity, text, longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    //RESOURCES
    public static String getStrFromResById(Activity activity, int id) {
        return getStrFromRes(activity, id);
    }

    public static int getColorFromResById(int id, Activity activity) {
        // Takes the id before the activity, unlike its sibling helpers, and swaps them for the
        // inherited call.
        return getColorFromRes(activity, id);
    }

    public static int getIntFromResById(Activity activity, int id) {
        return activity.getResources().getInteger(id);
    }

    //DEVICE AND CONNECTION
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getResolution(Activity activity) {
        Point point = getDisplayPoint(activity);
        // Formatted as width "x" height from the inherited display point, for example 1080x1920.
        return point.x + "x" + point.y;
    }

    /**
     * The first IPv4 address that is not the loopback, or null.
     */
    public static String getLocalIpAddress() {
        try {
            // Any exception while listing interfaces or addresses, such as a SocketException, is
            // caught below, logged, and the method then returns null.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 and loopback addresses are skipped, and the first match in the
                    // platform's listing order wins.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            log("getLocalIpAddress: " + e.toString());
        }
        return null;
    }

    private static NetworkInfo getActiveNetworkInfo(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, and both callers below handle that case.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnectionTypeWifi(Activity activity) {
        NetworkInfo networkInfo = getActiveNetworkInfo(activity);
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The active network's type name in lower case, e.g. "mobile", or null when there is none.
     */
    public static String getConnectionType(Activity activity) {
        NetworkInfo networkInfo = getActiveNetworkInfo(activity);
        // Locale.US keeps lower-casing independent of the device language, so "WIFI" always
        // becomes "wifi".
        return networkInfo == null ? null : networkInfo.getTypeName().toLowerCase(Locale.US);
    }

    public static String getWifiSsid(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The SSID is passed on as the platform reports it, which for a named network includes
        // surrounding double quotes.
        return wifiManager == null ? null : wifiManager.getConnectionInfo().getSSID();
    }

    //PLAYER
    /**
     * Stops and drops Statics.decoder, then the engine that startVideo started.
     */
    public static void stopDecoder() {
        try {
            // The steps run in order inside one try. If StopDecoders throws, TerminateThreads, the
            // reset to null and StopPriletraOTT are all skipped and only the log line remains.
            if (Statics.decoder != null) {
                Statics.decoder.StopDecoders();
                Statics.decoder.TerminateThreads();
                Statics.decoder = null;
            }
            // This runs even when no decoder was set, so a second call still stops the engine.
            PriletraDecoder.StopPriletraOTT();
        } catch (Exception e) {
            log("stopDecoder: " + e.toString());
        }
    }
}
