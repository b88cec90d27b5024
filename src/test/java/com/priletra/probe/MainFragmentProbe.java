package com.priletra.probe;

import android.view.View;
import android.widget.ListView;

import com.priletra.stubs.MiddlewareServer;
import com.priletra.stubs.Stubs;
import com.priletra.tvoyotv.mobiletv.MainActivity;
import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentProbe {
    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ActivityController<MainActivity> c = Stubs.launch(20000);
        MiddlewareServer s = Stubs.server();
        System.out.println("PROBE calls: " + s.calls());
        MainFragment f = MainFragment.getInstance();
        System.out.println("PROBE channels: " + MainFragment.getChannelsList() + " current=" + MainFragment.getCurrentChannel());
        ListView lv = f.getChannelListView();
        System.out.println("PROBE list count=" + lv.getAdapter().getCount() + " children=" + lv.getChildCount());
        System.out.println("PROBE shown: " + Stubs.shownTexts(c.get().getWindow().getDecorView()));
        System.out.println("PROBE epg count=" + f.getEPGListView().getAdapter().getCount());
        // tap the second row
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Stubs.settle(10000);
        System.out.println("PROBE after tap current=" + MainFragment.getCurrentChannel() + " calls: " + s.calls("epg"));
        f.getSlidePager().setCurrentItem(1);
        Stubs.settle(3000);
        System.out.println("PROBE shown2: " + Stubs.shownTexts(c.get().getWindow().getDecorView()));
    }
}
