/*
 * Runs the main playback screen. onCreateView stores the fragment as the static instance and binds
 * the video surface, play controls, channel list and guide list. start then either opens a server
 * session or, when one exists, restarts the decoder and reloads the channels. Choosing a channel
 * goes through switchChannel, which tunes the decoder in Statics live or at a time, saves the
 * channel id in preferences and reloads the guide when the channel changes; loadEPG cancels
 * running guide tasks and starts a new LOAD_EPG task. Server work runs in WebAsyncTask instances
 * that are handed this fragment, and decoder and dashboard events arrive through the two
 * implemented callback interfaces.
 */
package com.priletra.tvoyotv.mobiletv.ui.fragments;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.priletra.android.player.PriletraDecoder;
import com.priletra.android.tools.AppConfig;
import com.priletra.android.tools.Priletra;
import com.priletra.android.tools.Time;
import com.priletra.android.tools.dashboard.DashboardCallback;
import com.priletra.android.tools.dashboard.PriletraDashboard;
import com.priletra.tvoyotv.mobiletv.MainActivity;
import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.helpers.EPGLoaderData;
import com.priletra.tvoyotv.mobiletv.helpers.Loading;
import com.priletra.tvoyotv.mobiletv.helpers.Pix;
import com.priletra.tvoyotv.mobiletv.helpers.RewindHelper;
import com.priletra.tvoyotv.mobiletv.helpers.Statics;
import com.priletra.tvoyotv.mobiletv.helpers.SwipeRewind;
import com.priletra.tvoyotv.mobiletv.helpers.UserData;
import com.priletra.tvoyotv.mobiletv.ui.activity.LoginActivity;
import com.priletra.tvoyotv.mobiletv.ui.adapters.ChannelAdapter;
import com.priletra.tvoyotv.mobiletv.ui.adapters.ProgramAdapter;
import com.priletra.tvoyotv.mobiletv.ui.custom.CustomViewPager;
import com.priletra.tvoyotv.mobiletv.util.ChannelUnit;
import com.priletra.tvoyotv.mobiletv.util.PlayMode;
import com.priletra.tvoyotv.mobiletv.util.ProgramUnit;
import com.priletra.tvoyotv.mobiletv.util.ScrollPosition;
import com.priletra.tvoyotv.mobiletv.util.ServerSignal;
import com.priletra.tvoyotv.mobiletv.util.Util;
import com.priletra.tvoyotv.mobiletv.util.WebAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The main screen: video, play controls, channel list and programme guide. The fragment that last
 * created its view is kept in a static field for getInstance(); the channel lists, the current
 * channel and the play mode are static and outlive it.
 */
public class MainFragment extends Fragment implements PriletraDecoder.PriletraDecoderCallBack, DashboardCallback {
    /**
     * Replaced on each onCreateView. getInstance returns null until the first view is made, and
     * after that the newest fragment, even if an older one still has tasks running.
     */
    private static MainFragment instance;
    /**
     * Shared and never replaced, so the reference handed out by getChannelsList stays valid;
     * setFavState marks its entries from favoriteChannels.
     */
    private static ArrayList<ChannelUnit> channelsList = new ArrayList<ChannelUnit>();
    /**
     * Emptied on logout, after each entry's favourite flag has been cleared.
     */
    private static ArrayList<ChannelUnit> favoriteChannels = new ArrayList<ChannelUnit>();
    /**
     * Null until the first switchChannel, which compares ids with it to decide whether the guide
     * is reloaded.
     */
    private static ChannelUnit currentChannel;
    /**
     * Starts as LIVE. switchChannel resets it to LIVE or NORMAL, and the control buttons move it
     * between NORMAL, PAUSE, FORWARD and BACKWARD.
     */
    private static PlayMode currentPlayMode = PlayMode.LIVE;
    /**
     * The last session or favourites task stored by start, loginUser or loadFavorite; other tasks
     * run without being kept here.
     */
    private static WebAsyncTask webAsyncTask;
    private static Toast backToast;
    private static GestureDetector gestureDetector;
    private static RewindHelper rewindHelper;
    public static boolean switchingEPG;
    /**
     * Set only by slidePager, and only in landscape, to whether the panel is shown.
     */
    public static boolean isSlideFull;

    private View mainLayout;
    private SurfaceView surfaceView;
    private View controlsBar;
    private ImageButton backwardButton;
    private ImageButton pauseButton;
    private ImageButton forwardButton;
    private View liveButton;
    private View waitProgress;
    private View epgProgress;
    private CustomViewPager slidePager;
    private ListView channelListView;
    private ListView epgListView;
    private TextView txtProgHeader;
    private SwipyRefreshLayout refreshLayout;
    private ChannelAdapter channelAdapter;
    private ProgramAdapter programAdapter;
    private SwipeRewind swipeRewind;
    private Pix picsRewind;
    /**
     * The view a touch started on; it is set through setTouchedView and cleared on every single
     * tap.
     */
    private View touchedView;
    /**
     * Set only when start finds no network.
     */
    private Dialog errorPopup;
    /**
     * The guide now shown: its channel and day, the base for loading the day before or after.
     */
    private EPGLoaderData shownEPG;

    /**
     * Each run starts a new UPDATE_FAVORITE task bound to this fragment.
     */
    public Runnable updateFavoriteRunnable = new Runnable() {
        @Override
        public void run() {
            new WebAsyncTask(MainFragment.this).execute(ServerSignal.UPDATE_FAVORITE);
        }
    };

    public MainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set first, so that tasks started from start below already find this fragment through
        // getInstance.
        instance = this;
        mainLayout = inflater.inflate(R.layout.fragment_main, container, false);
        initViews();

        FragmentActivity activity = getActivity();
        // Built once per view and exposed through getBackToast.
        backToast = Toast.makeText(activity, R.string.s_press_back_again, Toast.LENGTH_SHORT);

        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only a tap on the video toggles the bars; SwipeRewind marks the video as touched.
                if (touchedView == surfaceView) {
                    // The controls bar's visibility decides the direction: when it is visible all
                    // three are hidden, and when it is invisible all three are shown.
                    boolean show = controlsBar.getVisibility() != View.VISIBLE;
                    topBar(show);
                    loBar(show);
                    slidePager(show);
                }
                // Cleared so that a later tap that did not start on the video doesn't toggle the
                // bars.
                touchedView = null;
                // Returning false leaves the tap unconsumed.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                PriletraDashboard.showHide();
            }
        });

        // New helpers are made for each view, and the static rewindHelper is replaced too, so the
        // static getter returns the newest one.
        rewindHelper = new RewindHelper();
        picsRewind = new Pix(this);
        swipeRewind = new SwipeRewind(this);
        surfaceView.setOnTouchListener(swipeRewind);

        // Runs last because start may call startVideo, which needs surfaceView, and loadChannels,
        // which needs channelAdapter.
        start();
        return mainLayout;
    }

    private void initViews() {
        surfaceView = (SurfaceView) mainLayout.findViewById(R.id.surfaceView);
        controlsBar = mainLayout.findViewById(R.id.controlsBar);
        backwardButton = (ImageButton) mainLayout.findViewById(R.id.backwardButton);
        pauseButton = (ImageButton) mainLayout.findViewById(R.id.pauseButton);
        forwardButton = (ImageButton) mainLayout.findViewById(R.id.forwardButton);
        liveButton = mainLayout.findViewById(R.id.liveButton);
        waitProgress = mainLayout.findViewById(R.id.waitProgress);
        epgProgress = mainLayout.findViewById(R.id.epgProgress);
        slidePager = (CustomViewPager) mainLayout.findViewById(R.id.slidePager);
        channelListView = (ListView) mainLayout.findViewById(R.id.channelList);
        epgListView = (ListView) mainLayout.findViewById(R.id.epgList);
        txtProgHeader = (TextView) mainLayout.findViewById(R.id.txtProgHeader);
        refreshLayout = (SwipyRefreshLayout) mainLayout.findViewById(R.id.refreshLayout);
        // Published so that code outside this fragment can reach the surface.
        Statics.surfaceView = surfaceView;

        // The pager's two pages are its children in the layout; the adapter hands them back.
        final View[] pages = {slidePager.getChildAt(0), slidePager.getChildAt(1)};
        // The children are captured before removeAllViews detaches them, so instantiateItem can
        // add them again, since a view can have only one parent.
        slidePager.removeAllViews();
        slidePager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so identity is the test.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Detaching lets the same view be added again when the page is instantiated later.
                container.removeView((View) object);
            }
        });

        // Starts empty, and loadChannels clears it again before each load.
        channelAdapter = new ChannelAdapter(getActivity(), new ArrayList<ChannelUnit>());
        channelListView.setAdapter(channelAdapter);
        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap tunes the channel live (time 0).
                switchChannel(channelAdapter.getItem(position), 0);
            }
        });

        programAdapter = new ProgramAdapter(getActivity(), new ArrayList<ProgramUnit>());
        epgListView.setAdapter(programAdapter);

        refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // The pull at the top loads the day before, at the bottom the day after.
                if (shownEPG == null) {
                    // No guide is shown yet, so there is no day to step from and the spinner is
                    // just stopped.
                    refreshLayout.setRefreshing(false);
                    return;
                }
                boolean before = direction == SwipyRefreshLayoutDirection.TOP;
                // Example: with the shown guide on day 10, a top pull loads day 9 and scrolls to
                // its last row, next to day 10's first row; a bottom pull loads day 11 and scrolls
                // to its first row.
                long day = Time.HSC_TimeShift64(shownEPG.getTime(), Calendar.DAY_OF_MONTH, before ? -1 : 1);
                EPGLoaderData epgLoaderData = new EPGLoaderData(shownEPG.getChannel(), day);
                epgLoaderData.setScrollPosition(before ? ScrollPosition.last : ScrollPosition.first);
                loadEPG(epgLoaderData);
            }
        });

        View.OnClickListener controlsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pauseButton:
                        // From PAUSE, FORWARD or BACKWARD the button resumes NORMAL play, and from
                        // LIVE or NORMAL it pauses.
                        setPlayMode(currentPlayMode == PlayMode.PAUSE || currentPlayMode == PlayMode.FORWARD
                                || currentPlayMode == PlayMode.BACKWARD ? PlayMode.NORMAL : PlayMode.PAUSE);
                        break;
                    case R.id.forwardButton:
                        // The mode changes only when rewindHelper accepts the step.
                        if (rewindHelper.forward()) {
                            setRewindMode(PlayMode.FORWARD);
                        }
                        break;
                    case R.id.backwardButton:
                        if (rewindHelper.backward()) {
                            setRewindMode(PlayMode.BACKWARD);
                        }
                        break;
                    case R.id.liveButton:
                        // Retunes the current channel live; the guide stays because the channel is
                        // the same.
                        switchChannel(currentChannel, 0);
                        break;
                    default:
                        break;
                }
            }
        };
        pauseButton.setOnClickListener(controlsListener);
        forwardButton.setOnClickListener(controlsListener);
        backwardButton.setOnClickListener(controlsListener);
        liveButton.setOnClickListener(controlsListener);
    }

    /**
     * With no session: asks for the location, then opens the session, which starts the player.
     * With a live session (a new fragment after login or settings): starts the player again and
     * reloads the channels, through SET_LANGUAGE after a language change.
     */
    private void start() {
        FragmentActivity activity = getActivity();
        Statics.userLeaveHint = false;
        // A null session id means no session is open yet.
        if (WebAsyncTask.getSessionId() == null) {
            if (!isNetworkConnected()) {
                // Without a network only the error popup is shown, and no session task is started.
                errorPopup = Util.showErrorPopup(activity, Util.getStrFromResById(activity, R.string.s_internet_neede));
                return;
            }
            String location = null;
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The request (code 7) does not wait for the answer, so this session opens with a
                // null location.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 7);
            } else {
                LocationManager locationManager = (LocationManager) activity.getSystemService(FragmentActivity.LOCATION_SERVICE);
                Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLocation != null) {
                    // Sent as latitude,longitude; for example, 48.5 and 2.25 give "48.5,2.25".
                    location = lastLocation.getLatitude() + "," + lastLocation.getLongitude();
                }
            }
            // Kept in the static field so that getWebAsyncTask returns the session task.
            webAsyncTask = new WebAsyncTask(this);
            webAsyncTask.setLocation(location);
            webAsyncTask.execute(ServerSignal.OPEN_SESSION);
        } else {
            // startVideo must come first because it creates the Statics.decoder that PlayerPlay is
            // called on.
            startVideo();
            Statics.decoder.PlayerPlay();
            if (Statics.isLanguageChanged) {
                // After a language change, SET_LANGUAGE takes the place of loadChannels.
                new WebAsyncTask(this).execute(ServerSignal.SET_LANGUAGE);
            } else {
                loadChannels();
            }
        }
    }

    /**
     * Back from another screen or from Home: MainActivity.onUserLeaveHint stopped the player.
     */
    @Override
    public void onResume() {
        super.onResume();
        // start sets userLeaveHint back to false, so it runs again only after another leave hint.
        if (Statics.userLeaveHint) {
            start();
        }
    }

    public static MainFragment getInstance() {
        return instance;
    }

    public static ArrayList<ChannelUnit> getChannelsList() {
        return channelsList;
    }

    public static ArrayList<ChannelUnit> getFavoriteChannels() {
        return favoriteChannels;
    }

    public static ChannelUnit getCurrentChannel() {
        return currentChannel;
    }

    public static void setCurrentChannel(ChannelUnit currentChannel) {
        MainFragment.currentChannel = currentChannel;
    }

    public static PlayMode getCurrentPlayMode() {
        return currentPlayMode;
    }

    public static void setCurrentPlayMode(PlayMode currentPlayMode) {
        MainFragment.currentPlayMode = currentPlayMode;
    }

    public static WebAsyncTask getWebAsyncTask() {
        return webAsyncTask;
    }

    public static void setWebAsyncTask(WebAsyncTask webAsyncTask) {
        MainFragment.webAsyncTask = webAsyncTask;
    }

    public static Toast getBackToast() {
        return backToast;
    }

    public static GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public static RewindHelper getRewindHelper() {
        return rewindHelper;
    }

    public View getMainLayout() {
        return mainLayout;
    }

    public ListView getChannelListView() {
        return channelListView;
    }

    public ListView getEPGListView() {
        return epgListView;
    }

    public SwipyRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public ViewPager getSlidePager() {
        return slidePager;
    }

    public Pix getPicsRewind() {
        return picsRewind;
    }

    public SwipeRewind getSwipeRewind() {
        return swipeRewind;
    }

    public Dialog getErrorPopup() {
        return errorPopup;
    }

    public boolean isNetworkConnected() {
        // Uses the tools library's Util, not the app's Util imported above.
        return com.priletra.android.tools.Util.isNetworkConnected(getActivity());
    }

    public void setTouchedView(View touchedView) {
        this.touchedView = touchedView;
    }

    /* Player */

    /**
     * Starts the engine and a decoder on the video surface (an earlier decoder is stopped first),
     * and gives the decoder to the debug dashboard.
     */
    public void startVideo() {
        // The earlier decoder is stopped first, so only one decoder plays on the surface.
        Util.stopDecoder();
        PriletraDecoder.StartPriletraOTT();
        Statics.decoder = new PriletraDecoder(this, surfaceView.getHolder().getSurface(), false, false, false);
        // The dashboard showing for the earlier decoder gives way to the new one.
        PriletraDashboard.hide();
        PriletraDashboard.init(getActivity(), Statics.decoder, this, R.string.APPVersionName);
        PriletraDashboard.show();
    }

    /**
     * Time 0 tunes the channel live; any other time is a packed time to play from.
     */
    public void switchChannel(ChannelUnit chan, long time) {
        if (chan == null) {
            return;
        }
        // Computed before currentChannel is replaced below; it is true for the first channel or
        // for a different id.
        boolean isChannelChanged = currentChannel == null || currentChannel.getId() != chan.getId();
        if (time == 0) {
            // Live tuning prepares the decoder for the channel first, while tuning at a time only
            // switches.
            Statics.PrepareDecoder(chan);
            Statics.SwitchChannel(chan);
            currentPlayMode = PlayMode.LIVE;
            // The live button is disabled while already live and enabled when playing from a time.
            enableLive(false);
        } else {
            Statics.SwitchChannel(chan, time);
            currentPlayMode = PlayMode.NORMAL;
            enableLive(true);
        }
        // Any rewind state is dropped and the button shows pause, since a fresh tune plays.
        rewindHelper.reset();
        pauseButton.setImageResource(android.R.drawable.ic_media_pause);

        currentChannel = chan;
        // Saved so that switchAndSetCurrentChannel can tune this channel again on a later start.
        com.priletra.android.tools.Util.add(getActivity(), "CHANNEL_ID", chan.getId());
        // Highlights the tuned channel's row in the list.
        ChannelAdapter.setSelectedChanIndex(channelAdapter.getPosition(chan));
        channelAdapter.notifyDataSetChanged();
        RewindHelper.hasPix(chan);
        if (isChannelChanged) {
            // Null makes loadEPG build a request for the new channel on the day of the visible
            // time.
            loadEPG(null);
        }
    }

    /**
     * Tunes the saved channel, else the first one.
     */
    public void switchAndSetCurrentChannel() {
        // Example: a saved id of 12 that is not in the list gives the first channel, and an empty
        // list gives null, so switchChannel returns without tuning.
        int savedChannelId = com.priletra.android.tools.Util.get(getActivity(), "CHANNEL_ID", -1);
        ChannelUnit chan = null;
        for (ChannelUnit item : channelsList) {
            if (item.getId() == savedChannelId) {
                chan = item;
                break;
            }
        }
        if (chan == null && !channelsList.isEmpty()) {
            chan = channelsList.get(0);
        }
        switchChannel(chan, 0);
    }

    public void setPlayMode(PlayMode playMode) {
        // Pausing also enables the live button, since the picture now lags behind live.
        if (playMode == PlayMode.PAUSE) {
            Statics.decoder.PlayerPause();
            pauseButton.setImageResource(android.R.drawable.ic_media_play);
            enableLive(true);
        } else {
            Statics.decoder.PlayerPlay();
            // Resuming drops any rewind state.
            rewindHelper.reset();
            pauseButton.setImageResource(android.R.drawable.ic_media_pause);
        }
        currentPlayMode = playMode;
    }

    /**
     * Only the state and icons change here, and the decoder is not called. The play icon lets the
     * pause button bring the mode back to NORMAL.
     */
    private void setRewindMode(PlayMode playMode) {
        currentPlayMode = playMode;
        pauseButton.setImageResource(android.R.drawable.ic_media_play);
        enableLive(true);
    }

    public void disableControls(boolean disable) {
        // All four play buttons follow one flag.
        backwardButton.setEnabled(!disable);
        pauseButton.setEnabled(!disable);
        forwardButton.setEnabled(!disable);
        liveButton.setEnabled(!disable);
    }

    public void enableLive(boolean enable) {
        liveButton.setEnabled(enable);
    }

    public void setWait(boolean wait) {
        waitProgress.setVisibility(wait ? View.VISIBLE : View.GONE);
    }

    /* Bars */

    public void topBar(boolean show) {
        ActionBar actionBar = getActivity().getActionBar();
        // Acts only in landscape and only when the activity has an action bar; in portrait the bar
        // is left as it is.
        if (actionBar != null && Util.isLandscapeMode(getActivity())) {
            if (show) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    public void loBar(boolean show) {
        // INVISIBLE rather than GONE keeps the bar's space, and the tap toggle tests for anything
        // other than VISIBLE.
        controlsBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * In landscape the pager is a panel over the video; in portrait it always stays under it.
     */
    public void slidePager(boolean show) {
        if (Util.isLandscapeMode(getActivity())) {
            // GONE lets the video take the whole screen.
            slidePager.setVisibility(show ? View.VISIBLE : View.GONE);
            isSlideFull = show;
        }
    }

    public void showSlidePager(int currentItem, boolean smoothScroll) {
        // The panel is made visible before the page is chosen.
        slidePager(true);
        slidePager.setCurrentItem(currentItem, smoothScroll);
    }

    public void showInfoAndChannels(int currentItem) {
        topBar(true);
        loBar(true);
        showSlidePager(currentItem, true);
    }

    /**
     * The go-to-time dialog: the chosen moment is played (live when it is live) and its day's guide
     * loaded.
     */
    public void showTimePopup() {
        final FragmentActivity activity = getActivity();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(activity);
        Priletra.setup(activity, datePicker, R.array.long_months_values);
        final TimePicker timePicker = new TimePicker(activity);
        timePicker.setIs24HourView(true);
        layout.addView(datePicker);
        layout.addView(timePicker);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.go_to_time)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar calendar = Calendar.getInstance();
                        // Calendar and DatePicker both count months from 0, and the seconds are
                        // set to 0.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                        // The configured time shift is added before the live test and the
                        // conversion.
                        long time = calendar.getTimeInMillis() + AppConfig.getTimeShiftMS();
                        // A moment the helper counts as live is tuned live, and any other moment
                        // is converted to the packed time switchChannel expects.
                        if (RewindHelper.isLive(time)) {
                            switchChannel(currentChannel, 0);
                        } else {
                            switchChannel(currentChannel, Time.convert(time, Time.Format.Priletra));
                        }
                        // switchChannel ignored a null channel, so no guide is loaded either.
                        if (currentChannel != null) {
                            // GetTime64 counts months from 1: picking March (month 2 in the
                            // picker) passes 3, giving midnight of that day.
                            loadEPG(new EPGLoaderData(currentChannel, Time.GetTime64(datePicker.getYear(),
                                    datePicker.getMonth() + 1, datePicker.getDayOfMonth(), 0, 0, 0, 0)));
                        }
                    }
                })
                .show();
    }

    /* Channels */

    public void loadChannels() {
        // Clearing first keeps old rows from mixing with the new list.
        channelAdapter.clear();
        new WebAsyncTask(this).execute(ServerSignal.LOAD_CHANNELS);
    }

    public void updateChannelsView() {
        channelAdapter.notifyDataSetChanged();
    }

    public void scrollChannels() {
        int position = channelAdapter.getPosition(currentChannel);
        // Scrolls only when the current channel is in the adapter.
        if (position > -1) {
            channelListView.setSelection(position);
        }
    }

    public void clearEPGView() {
        programAdapter.clear();
        programAdapter.notifyDataSetChanged();
        txtProgHeader.setText("");
    }

    /* Guide */

    /**
     * Null loads the current channel's guide for the day of the visible time. Older guide loads
     * are cancelled; a channel loaded less than 2 s ago is not loaded again.
     */
    public void loadEPG(EPGLoaderData epgLoaderData) {
        // Example: a visible time of 14:30 on the 5th gives a load for the 5th at 00:00.
        if (epgLoaderData == null) {
            if (currentChannel == null) {
                return;
            }
            long time = PriletraDecoder.GetVisibleTime();
            epgLoaderData = new EPGLoaderData(currentChannel,
                    Time.GetTime64(Time.GetYear64(time), Time.GetMonth64(time), Time.GetDay64(time), 0, 0, 0, 0));
        }
        // A refused load also stops any pull spinner that may have triggered it.
        if (!epgLoaderData.isLoadEPGEnabled()) {
            refreshLayout.setRefreshing(false);
            return;
        }
        // Every task still listed is cancelled, so only the newest load can finish.
        for (WebAsyncTask task : WebAsyncTask.epgTasks) {
            task.cancel(true);
        }
        // Stored before the task starts, so pulls and scrollEPGView work from this request.
        shownEPG = epgLoaderData;
        // Until this load ends, the end of a channel load does not load the guide again.
        Statics.isEPGLoadEnableAfterChannel = false;
        // The day, channel and scroll target reach the task through this static field, not through
        // the task's arguments.
        WebAsyncTask.setEpgLoaderData(epgLoaderData);
        Loading.EPG = true;
        Loading.UI = false;
        WebAsyncTask task = new WebAsyncTask(this);
        // Listed before execute, so that the next loadEPG can cancel it.
        WebAsyncTask.epgTasks.add(task);
        task.execute(ServerSignal.LOAD_EPG);
    }

    public void loadingEPG(boolean loading) {
        epgProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void setEPGDate(long time) {
        int lang = com.priletra.android.tools.Util.get(getActivity(), "APP_LANGUAGE", 1);
        // The last argument is true when the saved APP_LANGUAGE is 1 or when nothing is saved.
        txtProgHeader.setText(Priletra.getEPGDate(getActivity(), time, R.array.long_months_values, lang == 1));
    }

    /**
     * Shows the first or last row after loading the day after or before, else the marked programme.
     */
    public void scrollEPGView() {
        // With no guide shown yet, it scrolls to the marked programme.
        ScrollPosition scrollPosition = shownEPG == null ? ScrollPosition.scroll : shownEPG.getScrollPosition();
        if (scrollPosition == ScrollPosition.first) {
            epgListView.setSelection(0);
        } else if (scrollPosition == ScrollPosition.last) {
            epgListView.setSelection(programAdapter.getCount() - 1);
        } else if (ProgramAdapter.getSelectedEPGIndex() > -1) {
            epgListView.setSelection(ProgramAdapter.getSelectedEPGIndex());
        }
    }

    /**
     * Shows a channel's guide that is already loaded for the visible day.
     */
    public void refreshOtherChannelEPG(ChannelUnit chan) {
        // No task runs here: the rows come from the guide the channel already holds, and shownEPG
        // is set to that channel and the visible day so that pulls step from it.
        long time = PriletraDecoder.GetVisibleTime();
        shownEPG = new EPGLoaderData(chan,
                Time.GetTime64(Time.GetYear64(time), Time.GetMonth64(time), Time.GetDay64(time), 0, 0, 0, 0));
        programAdapter.clear();
        programAdapter.addAll(chan.getEpg());
        programAdapter.notifyDataSetChanged();
        setEPGDate(time);
        scrollEPGView();
    }

    /* User */

    /**
     * With no session (it was lost, or a saved key was refused), the session is opened first; its
     * end logs in with the credentials entered.
     */
    public void loginUser() {
        // Opens the session through the same static field that start uses.
        if (WebAsyncTask.getSessionId() == null) {
            webAsyncTask = new WebAsyncTask(this);
            webAsyncTask.execute(ServerSignal.OPEN_SESSION);
        } else {
            new WebAsyncTask(this).execute(ServerSignal.LOGIN_USER);
        }
    }

    public void logOutUser() {
        new WebAsyncTask(this).execute(ServerSignal.LOG_OUT);
    }

    /**
     * Acts on the live fragment: a task may still hold a fragment whose activity has gone.
     */
    public void openLoginActivity() {
        // getInstance, not this, supplies the activity.
        FragmentActivity activity = getInstance().getActivity();
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * Clears the logged-in state; removeKey also drops the saved credentials key.
     */
    public void afterLogOut(boolean removeKey) {
        Statics.isLoggedIn = false;
        UserData.setUserData(null, null);
        UserData.clearAuthorisationData();
        // The flags are cleared before the list is emptied, so no channel keeps a favourite mark.
        for (ChannelUnit chan : favoriteChannels) {
            chan.setFavorite(false);
        }
        favoriteChannels.clear();

        MainFragment mainFragment = getInstance();
        // The list view is refreshed to drop the favourite marks.
        mainFragment.updateChannelsView();
        // The session may be closed after back has finished the activity.
        FragmentActivity activity = mainFragment.getActivity();
        if (activity == null) {
            return;
        }
        if (removeKey) {
            com.priletra.android.tools.Util.remove(activity, "CREDENTIALS_KEY");
        }
        // The user name view is looked up in the activity, and when it is absent the header is not
        // reset.
        TextView userName = (TextView) activity.findViewById(R.id.user_name);
        if (userName != null) {
            userName.setText(R.string.user_name);
            activity.findViewById(R.id.welcome_text).setVisibility(View.GONE);
            ((ImageView) activity.findViewById(R.id.user_image)).setImageResource(R.drawable.default_user);
        }
    }

    public void updateUserInfo() {
        // Null when no swipe fragment exists, in which case nothing is updated.
        SwipeFragment swipeFragment = SwipeFragment.getInstance();
        if (swipeFragment != null) {
            swipeFragment.updateUserUi();
        }
    }

    /* Favourites */

    /**
     * Gives the logged-in session a task for the favourites and loads them, on the live fragment.
     */
    public void initFavorite() {
        // Runs on the newest fragment, which may not be this one.
        getInstance().loadFavorite();
    }

    public void loadFavorite() {
        // Replaces the stored static task with the favourites load.
        webAsyncTask = new WebAsyncTask(this);
        webAsyncTask.execute(ServerSignal.LOAD_FAVORITE);
    }

    public void refreshFavorite() {
        loadFavorite();
    }

    /**
     * Marks every channel of the list that is among the favourites.
     */
    public void setFavState() {
        for (ChannelUnit chan : channelsList) {
            // Membership is tested with contains on the favourites list.
            chan.setFavorite(favoriteChannels.contains(chan));
        }
        updateChannelsView();
    }

    public void onFavoriteRemove() {
        updateChannelsView();
    }

    /* PriletraDecoderCallBack */

    /**
     * Comes from the video decoder's thread when it runs out of data: high latency mode.
     */
    @Override
    public void goToLive() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The change is posted to the UI thread, and with no activity nothing happens.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppConfig.updateLowLatencyMode(false);
                }
            });
        }
    }

    @Override
    public void channelSwitched(boolean videoPlayed) {
        // The wait indicator stays while no video has played after the switch.
        setWait(!videoPlayed);
    }

    @Override
    public void onVideoBitrate(int videoBitrate) {
        Util.log("video bitrate: " + videoBitrate);
    }

    @Override
    public void videoIsPlaying() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The UI changes are posted to the UI thread, and a fragment with no activity skips
            // them.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setWait(false);
                    // The first frame after a tune: the video shows again instead of the preview picture.
                    swipeRewind.getViews().getImageView().setVisibility(View.GONE);
                }
            });
        }
    }

    /* DashboardCallback */

    @Override
    public void restartPlayer() {
        // A new decoder needs the channel tuned again, live.
        startVideo();
        switchChannel(currentChannel, 0);
    }

    /**
     * The session is closed first, so that the restarted main screen loads the config again and
     * opens a new session with it.
     */
    @Override
    public void restartApp() {
        // An anonymous subclass runs refreshActivity after the parent's post-execute work for
        // CLOSE_SESSION.
        new WebAsyncTask(this) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                MainActivity.getInstance().refreshActivity();
            }
        }.execute(ServerSignal.CLOSE_SESSION);
    }

    @Override
    public void switchChanToLive() {
        // Retunes the current channel live; nothing happens when no channel is set.
        switchChannel(currentChannel, 0);
    }
}
