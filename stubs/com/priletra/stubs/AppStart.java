/*
 * The start: launches MainActivity under Robolectric against the stand-ins in stubs/ (the
 * middleware server, the engine shadow, the device's codecs and toast), runs it until the channels
 * and the guide are shown, prints what the screen shows and saves a screenshot under target/.
 *
 *   flock /tmp/mvn.lock mvn -B -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Its name does not end in Test, so the default surefire run leaves it out.
 */
package com.priletra.stubs;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.priletra.tvoyotv.mobiletv.MainActivity;
import com.priletra.tvoyotv.mobiletv.helpers.MHelper;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;
import com.priletra.tvoyotv.mobiletv.util.ChannelUnit;
import com.priletra.tvoyotv.mobiletv.util.ProgramUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        File appLog = new File("target/app-start-log.txt");
        appLog.getParentFile().mkdirs();
        ShadowLog.stream = new PrintStream(new FileOutputStream(appLog), true, "UTF-8");
        MiddlewareServer server = Stubs.prepare();
        System.out.println("middleware stand-in: " + server.configUrl());
        ActivityController<MainActivity> c = Stubs.launch(20000);
        MainActivity activity = c.get();

        boolean shown = Stubs.runUntil(() -> {
            MainFragment f = MainFragment.getInstance();
            return f != null && f.getChannelListView() != null && f.getChannelListView().getAdapter() != null
                    && f.getChannelListView().getAdapter().getCount() > 0
                    && f.getEPGListView() != null && f.getEPGListView().getAdapter() != null
                    && f.getEPGListView().getAdapter().getCount() > 0;
        }, 30000);
        Stubs.settle(5000);

        StringBuilder calls = new StringBuilder();
        for (MiddlewareServer.Call call : server.calls()) {
            calls.append(call.m != null ? call.m : call.path).append(' ');
        }
        System.out.println("calls that reached the server: " + calls);

        MainFragment f = MainFragment.getInstance();
        System.out.println("=== channels ===");
        if (f != null && f.getChannelListView() != null && f.getChannelListView().getAdapter() != null) {
            ListAdapter a = f.getChannelListView().getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                ChannelUnit ch = (ChannelUnit) a.getItem(i);
                System.out.println("  " + ch.getId() + " " + ch.getName() + " (stream " + ch.getStreamId()
                        + ", logo " + (ch.getLogo() != null ? "loaded" : "none") + ")");
            }
            System.out.println("  on screen: " + Stubs.shownTexts(f.getChannelListView()));
        }
        ChannelUnit cur = MainFragment.getCurrentChannel();
        System.out.println("=== tuned channel: " + (cur == null ? "none" : cur.getId() + " " + cur.getName()));
        System.out.println("=== guide ===");
        if (f != null && f.getEPGListView() != null && f.getEPGListView().getAdapter() != null) {
            ListAdapter a = f.getEPGListView().getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                ProgramUnit p = (ProgramUnit) a.getItem(i);
                System.out.println("  " + MHelper.MTimeToString(p.getBeg()).substring(8, 12) + "-"
                        + MHelper.MTimeToString(p.getEnd()).substring(8, 12) + " " + p.getName());
            }
            System.out.println("  on screen: " + Stubs.shownTexts(f.getEPGListView()));
        }
        System.out.println("=== player: " + ShadowPriletraDecoder.describe());

        View decor = activity.getWindow().getDecorView();
        screenshot(decor, new File("target/app-start.png"));
        // The guide is the channel row's second page.
        if (f != null && f.getSlidePager() != null && f.getSlidePager().getAdapter() != null
                && f.getSlidePager().getAdapter().getCount() > 1) {
            f.getSlidePager().setCurrentItem(1, false);
            Stubs.settle(3000);
            screenshot(decor, new File("target/app-start-guide.png"));
        }
        System.out.println("app log: " + appLog.getAbsolutePath());
        assertTrue("channels and guide shown", shown);
    }

    private static void screenshot(View decor, File png) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath() + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }
}
