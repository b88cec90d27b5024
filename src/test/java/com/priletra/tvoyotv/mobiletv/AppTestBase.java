/*
 * Shared start of the app's job tests: each test begins as a new process would (the app's static
 * fields and the engine stand-in's state forgotten, the middleware stand-in's call log empty),
 * launches MainActivity through Stubs and waits until the channels and the guide are on screen.
 */
package com.priletra.tvoyotv.mobiletv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.priletra.android.tools.dashboard.PriletraDashboard;
import com.priletra.stubs.MiddlewareServer;
import com.priletra.stubs.ShadowPriletraDecoder;
import com.priletra.stubs.Stubs;
import com.priletra.tvoyotv.mobiletv.helpers.Loading;
import com.priletra.tvoyotv.mobiletv.helpers.RewindHelper;
import com.priletra.tvoyotv.mobiletv.helpers.Statics;
import com.priletra.tvoyotv.mobiletv.helpers.UserData;
import com.priletra.tvoyotv.mobiletv.ui.activity.LoginActivity;
import com.priletra.tvoyotv.mobiletv.ui.adapters.ChannelAdapter;
import com.priletra.tvoyotv.mobiletv.ui.adapters.ProgramAdapter;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;
import com.priletra.tvoyotv.mobiletv.ui.fragments.SwipeFragment;
import com.priletra.tvoyotv.mobiletv.util.ChannelUnit;
import com.priletra.tvoyotv.mobiletv.util.PlayMode;
import com.priletra.tvoyotv.mobiletv.util.ProgramUnit;
import com.priletra.tvoyotv.mobiletv.util.WebAsyncTask;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MiddlewareServer server;
    /** The activities of this run, the one in front last. */
    private static final List<ActivityController<? extends Activity>> shownActivities = new ArrayList<>();

    @Before
    public void newProcess() {
        Stubs.settle(5000);
        server = Stubs.server();
        server.clearCalls();
        shownActivities.clear();
        forgetStatics();
    }

    /** What a new process starts with: the app's static state cleared (saved settings stay). */
    protected static void forgetStatics() {
        // Statics' initialiser reads MainActivity.getInstance(): give it an attached activity first.
        ReflectionHelpers.setStaticField(MainActivity.class, "instance",
                Robolectric.buildActivity(MainActivity.class).get());
        ReflectionHelpers.setStaticField(MainActivity.class, "mainFragment", null);
        if (Statics.decoder != null) {
            try {
                Statics.decoder.StopDecoders();
                Statics.decoder.TerminateThreads();
            } catch (RuntimeException ignored) {
                // a decoder of an earlier run may already be stopped
            }
        }
        Statics.decoder = null;
        ShadowPriletraDecoder.reset();
        Statics.isLoggedIn = false;
        Statics.isNewFragmentNeeded = false;
        Statics.isChannelsEmpty = true;
        Statics.isLanguageChanged = false;
        Statics.isAccountDeactivated = false;
        Statics.isEPGLoadEnableAfterChannel = true;
        Statics.updateChannels = false;
        Statics.userLeaveHint = false;
        Statics.seekTime = -1;
        Statics.switchChanTime = -1;
        Statics.isSwipeRewindGoing = false;
        Statics.isPicsRewindGoing = false;
        Statics.isSwipeRewindEnabled = true;
        Statics.changeDir = false;
        ReflectionHelpers.setStaticField(RewindHelper.class, "rewindSpeedCounter", 1);
        ReflectionHelpers.setStaticField(PriletraDashboard.class, "priletraDashboard", null);
        ReflectionHelpers.setStaticField(PriletraDashboard.class, "dismissedByUser", true);
        Loading.UI = true;
        Loading.Async = false;
        Loading.EPG = false;
        UserData.setUserData(null, null);
        UserData.clearAuthorisationData();
        LoginActivity.setUserName(null);
        LoginActivity.setPassword(null);
        LoginActivity.setSaveDataSelected(false);
        ReflectionHelpers.setStaticField(LoginActivity.class, "instance", null);
        ReflectionHelpers.setStaticField(MainFragment.class, "instance", null);
        ReflectionHelpers.setStaticField(SwipeFragment.class, "instance", null);
        MainFragment.getChannelsList().clear();
        MainFragment.getFavoriteChannels().clear();
        MainFragment.setCurrentChannel(null);
        MainFragment.setCurrentPlayMode(PlayMode.LIVE);
        MainFragment.setWebAsyncTask(null);
        ReflectionHelpers.setStaticField(WebAsyncTask.class, "sessionId", null);
        WebAsyncTask.epgTasks.clear();
        WebAsyncTask.setEpgLoaderData(null);
        ChannelAdapter.setSelectedChanIndex(-1);
        ReflectionHelpers.setStaticField(ChannelAdapter.class, "favoriteView", null);
        ProgramAdapter.setSelectedEPGIndex(-1);
    }

    /** Launches MainActivity and waits until the channels and the current channel's guide are shown. */
    protected MainActivity start() {
        ActivityController<MainActivity> c = Stubs.launch(20000);
        shownActivities.add(c);
        MainActivity a = c.get();
        shown(a);
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the start's own request for the location permission is not what the tests look for
        }
        return a;
    }

    /** Waits until the channel list and the guide of a started MainActivity are on screen. */
    protected static MainActivity shown(MainActivity a) {
        Stubs.runUntil(() -> {
            MainFragment f = MainFragment.getInstance();
            return f != null && f.getChannelListView().getCount() > 0 && MainFragment.getCurrentChannel() != null
                    && f.getEPGListView().getCount() > 0;
        }, 20000);
        Stubs.settle(3000);
        return a;
    }

    /**
     * Back from the activity in front: it finishes and is destroyed, the one below it is restarted
     * and resumed.
     */
    protected static void back() {
        ActivityController<? extends Activity> front = shownActivities.remove(shownActivities.size() - 1);
        front.get().onBackPressed();
        front.pause().stop().destroy();
        shownActivities.get(shownActivities.size() - 1).restart().resume();
        Stubs.settle(3000);
    }

    protected static View drawerRow(int id) {
        return SwipeFragment.getInstance().getView().findViewById(id);
    }

    protected static Dialog openMenuPopup(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_user_menu);
        Stubs.settle(2000);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue("menu popup", popup.isShowing() && popup.findViewById(R.id.menu_about) != null);
        return popup;
    }

    protected static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static MainFragment main() {
        return MainFragment.getInstance();
    }

    /** The row now laid out for an adapter position of a list. */
    protected static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(Math.max(list.getWidth(), 480), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(list.getHeight(), 800), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + list.getMeasuredWidth(),
                list.getTop() + list.getMeasuredHeight());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The value of a parameter of the last call with m=method, null when no such call came. */
    protected String last(String method, String param) {
        List<MiddlewareServer.Call> calls = server.calls(method);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1).params.get(param);
    }

    /**
     * The next activity the app started, which must be of the given class, brought to the front as
     * the system does: the activity in front is left (onUserLeaveHint, paused, stopped), the new
     * one created and shown, and the finished ones destroyed.
     */
    protected static <T extends Activity> T opened(Class<T> type) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (i == null || i.getComponent() == null || !type.getName().equals(i.getComponent().getClassName())) {
            throw new AssertionError(type.getSimpleName() + " not opened; next started: " + i);
        }
        if (!shownActivities.isEmpty()) {
            ActivityController<? extends Activity> front = shownActivities.get(shownActivities.size() - 1);
            if (!front.get().isDestroyed()) {
                front.userLeaving().pause().stop();
            }
        }
        ActivityController<T> c = Robolectric.buildActivity(type, i).setup();
        for (ActivityController<? extends Activity> old : shownActivities) {
            if (old.get().isFinishing() && !old.get().isDestroyed()) old.destroy();
        }
        shownActivities.add(c);
        Stubs.settle(10000);
        return c.get();
    }

    /** The names the rows of a channel or programme list hold, in order. */
    protected static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            out.add(o instanceof ChannelUnit ? ((ChannelUnit) o).getName() : ((ProgramUnit) o).getName());
        }
        return out;
    }
}
