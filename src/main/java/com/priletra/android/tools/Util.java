/*
 * Static helpers used by the app and the tools library, most of them taking the calling Activity.
 * They cover typed read, write and remove of the default SharedPreferences, dialog and toast
 * creation, resource and display lookups, screen size and orientation tests, network and device
 * identifiers, and changes to a DatePicker's framework spinners. Nothing is cached, so each call
 * asks the Activity or system service again.
 */
package com.priletra.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Static helpers shared by the tools library and the app. Preferences live in the app's default
 * SharedPreferences, so code reading them through PreferenceManager sees the same values.
 */
public class Util {

    /**
     * Tag for every line written through log, so that they can all be filtered together.
     */
    private static final String LOG_TAG = "PriletraLogTag";

    public static void log(String msg) {
        Log.d(LOG_TAG, msg);
    }

    //PREFERENCES
    private static SharedPreferences getPrefs(Activity activity) {
        // Every preference helper goes through this, so reads and writes reach the same default
        // file whichever Activity is passed.
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public static void add(Activity activity, String key, String value) {
        // commit writes synchronously on the calling thread, and its success flag is ignored.
        getPrefs(activity).edit().putString(key, value).commit();
    }

    public static void add(Activity activity, String key, boolean value) {
        getPrefs(activity).edit().putBoolean(key, value).commit();
    }

    public static void add(Activity activity, String key, int value) {
        getPrefs(activity).edit().putInt(key, value).commit();
    }

    public static void add(Activity activity, String key, long value) {
        getPrefs(activity).edit().putLong(key, value).commit();
    }

    public static String get(Activity activity, String key, String defValue) {
        return getPrefs(activity).getString(key, defValue);
    }

    public static boolean get(Activity activity, String key, boolean defValue) {
        return getPrefs(activity).getBoolean(key, defValue);
    }

    /**
     * A key must be read with the type it was written with: SharedPreferences throws
     * ClassCastException when, say, a key saved by the String add is read here as int.
     */
    public static int get(Activity activity, String key, int defValue) {
        return getPrefs(activity).getInt(key, defValue);
    }

    public static long get(Activity activity, String key, long defValue) {
        return getPrefs(activity).getLong(key, defValue);
    }

    public static void remove(Activity activity, String key) {
        getPrefs(activity).edit().remove(key).commit();
    }

    //DIALOGS AND TOASTS
    public static Dialog create(Activity activity, boolean cancelable, boolean canceledOnTouchOutside,
            boolean noTitle, int layout) {
        Dialog dialog = new Dialog(activity);
        if (noTitle) {
            // The no-title feature must be requested before setContentView, because Android
            // rejects window features once content is set, so it comes first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    public static void clearDialog(Dialog dialog) {
        // Accepts null, so callers can clear a dialog that was never created.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Shows nothing without an activity.
     */
    public static void toast(Activity activity, String text) {
        if (activity != null) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void copyTextToClipboard(Activity activity, String message, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label passed as message is also the text of the confirmation toast.
        clipboard.setPrimaryClip(ClipData.newPlainText(message, text));
        toast(activity, message);
    }

    //RESOURCES
    public static Resources getResources(Activity activity) {
        // Returns null for a null Activity, unlike the helpers below, which dereference it.
        return activity == null ? null : activity.getResources();
    }

    public static String getStrFromRes(Activity activity, int id) {
        return activity.getResources().getString(id);
    }

    public static int getColorFromRes(Activity activity, int id) {
        return activity.getResources().getColor(id);
    }

    //DISPLAY
    public static Point getDisplayPoint(Activity activity) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point;
    }

    public static float dpToPixel(Activity activity, float dp) {
        // Example: at density 2.0, 16 dp gives 32 px, and pixelToDp turns 32 px back into 16 dp.
        return dp * activity.getResources().getDisplayMetrics().density;
    }

    public static float pixelToDp(Activity activity, float px) {
        return px / activity.getResources().getDisplayMetrics().density;
    }

    public static boolean isPortraitMode(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscapeMode(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static int getScreenSize(Activity activity) {
        // Keeps only the size bits of screenLayout: SMALL 1, NORMAL 2, LARGE 3, XLARGE 4, or 0
        // when undefined.
        return activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Small and normal screens are phones.
     */
    public static boolean isPhone(Activity activity) {
        // Because of the less-or-equal test, an undefined size (0) also counts as a phone.
        return getScreenSize(activity) <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * Large screens are 7 inch tablets, extra large ones 10 inch.
     */
    public static boolean isTablet7(Activity activity) {
        // Only LARGE matches, so an extra large screen returns false here.
        return getScreenSize(activity) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    //DEVICE
    public static boolean isNetworkConnected(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network the info is null, which is reported as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getDeviceId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacAddress(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns null when the Wi-Fi service is unavailable.
        return wifiManager == null ? null : wifiManager.getConnectionInfo().getMacAddress();
    }

    //DATE PICKER
    /**
     * The spinners are the framework's own children of the picker; a picker without them, e.g. in
     * calendar mode, is left as it is.
     */
    private static View getDatePickerField(DatePicker datePicker, String name) {
        // getIdentifier returns 0 when the framework has no id of that name, and that case is
        // turned into null.
        int id = Resources.getSystem().getIdentifier(name, "id", "android");
        return id == 0 ? null : datePicker.findViewById(id);
    }

    /**
     * Hides the year spinner with GONE so the remaining spinners close up; nothing happens when
     * the spinner isn't found.
     */
    public static void removeYearField(Activity activity, DatePicker datePicker) {
        View year = getDatePickerField(datePicker, "year");
        if (year != null) {
            year.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the month names of the string-array monthArrId in the month spinner.
     */
    public static void changeMonthLanguage(Activity activity, DatePicker datePicker, int monthArrId) {
        View month = getDatePickerField(datePicker, "month");
        if (month instanceof NumberPicker) {
            NumberPicker monthPicker = (NumberPicker) month;
            String[] months = getResources(activity).getStringArray(monthArrId);
            // setDisplayedValues needs exactly max - min + 1 names, so the array is sliced to that
            // range; with min 0 and max 11, entries 0 to 11 of a 12-name array are shown.
            monthPicker.setDisplayedValues(Arrays.copyOfRange(months, monthPicker.getMinValue(),
                    monthPicker.getMaxValue() + 1));
        }
    }
}
