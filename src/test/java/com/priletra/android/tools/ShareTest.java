/*
 * Checks that Share offers only the apps it was given that also handle ACTION_SEND of its type,
 * keeping the order passed to the constructor. The last such app becomes the chooser's main intent
 * and the earlier ones its initial intents. The chooser is started for a result with the caller's
 * request code. CLIPBOARD counts only when one particular activity name is installed.
 */
package com.priletra.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static final String DOCS = "com.google.android.apps.docs";

    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and package
     * manager and installs do not carry over.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowPackageManager pm = shadowOf(activity.getPackageManager());

    /**
     * Registers one activity for ACTION_SEND with the Share.TEXT type, so a package-manager query
     * for that intent lists it.
     */
    private void install(String pkg, String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = activityName;
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(Share.TEXT), info);
    }

    @Test
    public void offersInstalledAppsInTheGivenOrder() {
        // The install order differs from the order given to Share below, which shows the result
        // follows the constructor's order; org.example.other, not named, is never offered.
        install(Share.SKYPE, "Main");
        install("org.example.other", "Main");
        install(Share.WHATSAPP, "Main");
        install(Share.VIBER, "Main");

        Share share = new Share(activity, Share.TEXT, Share.WHATSAPP, Share.VIBER, Share.SKYPE);
        assertFalse(share.noAppToShare());
        share.share("http://127.0.0.1/x", "Send", 7);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent main = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Skype is the last listed package, so it becomes EXTRA_INTENT, and WhatsApp and Viber
        // fill EXTRA_INITIAL_INTENTS in the given order.
        assertEquals(Share.SKYPE, main.getPackage());
        assertEquals("http://127.0.0.1/x", main.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] first = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(2, first.length);
        assertEquals(Share.WHATSAPP, ((Intent) first[0]).getPackage());
        assertEquals(Share.VIBER, ((Intent) first[1]).getPackage());
        assertEquals(Share.TEXT, ((Intent) first[1]).getType());
    }

    @Test
    public void clipboardMeansTheDocsClipboardActivityOnly() {
        // The Docs package is present, but only under UploadActivity, so CLIPBOARD finds no app
        // and share starts nothing.
        install(DOCS, DOCS + ".UploadActivity");
        Share share = new Share(activity, Share.TEXT, Share.CLIPBOARD);
        assertTrue(share.noAppToShare());
        share.share("x", "Send", 1);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // An activity named package + "." + CLIPBOARD is what makes the clipboard target
        // available.
        install(DOCS, DOCS + "." + Share.CLIPBOARD);
        assertFalse(new Share(activity, Share.TEXT, Share.CLIPBOARD).noAppToShare());
    }
}
