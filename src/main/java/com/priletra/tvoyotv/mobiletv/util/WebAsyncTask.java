/*
 * Runs each network exchange with the middleware server off the UI thread, chosen by the
 * ServerSignal given to execute, and applies the results to the main fragment. doInBackground
 * sends the HTTP requests and fills shared state: the channel list, EPG data, favorites and static
 * flags. publishProgress passes list indices to onProgressUpdate, which adds items to the adapters
 * or starts playback, and onPostExecute then chains follow-up work such as login, channel or EPG
 * loading, or the next session keep-alive. The middleware URL, session id and EPG request are
 * static and shared by all instances, so OPEN_SESSION must complete before the signals whose
 * requests carry them. The Loading flags link tasks: a keep-alive is skipped while another task is
 * running.
 */
package com.priletra.tvoyotv.mobiletv.util;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.priletra.android.player.PriletraDecoder;
import com.priletra.android.tools.AppConfig;
import com.priletra.android.tools.dashboard.PriletraDashboard;
import com.priletra.tvoyotv.mobiletv.MainActivity;
import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.helpers.EPGLoaderData;
import com.priletra.tvoyotv.mobiletv.helpers.Loading;
import com.priletra.tvoyotv.mobiletv.helpers.MHelper;
import com.priletra.tvoyotv.mobiletv.helpers.Statics;
import com.priletra.tvoyotv.mobiletv.helpers.UserData;
import com.priletra.tvoyotv.mobiletv.ui.activity.LoginActivity;
import com.priletra.tvoyotv.mobiletv.ui.activity.WebActivity;
import com.priletra.tvoyotv.mobiletv.ui.adapters.ChannelAdapter;
import com.priletra.tvoyotv.mobiletv.ui.adapters.ProgramAdapter;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The input is a single ServerSignal, progress values are list indices, and the Boolean result is
 * false on a non-zero server code, any exception, or a stored credentials key the server rejects.
 */
public class WebAsyncTask extends AsyncTask<ServerSignal, Integer, Boolean> {
    /**
     * Optional; sent as the "location" form field when the session is opened, so it must be set
     * before execute.
     */
    private String location;
    /**
     * Stored by doInBackground so that onProgressUpdate and onPostExecute can branch on the same
     * signal; it stays null until doInBackground runs, which is why both check it.
     */
    private ServerSignal serverSignal;
    /**
     * Base address read from the app config during OPEN_SESSION; every request appends a "?m="
     * method query to it.
     */
    private static String middlewareUrl;
    private MainFragment mainFragment;
    /**
     * Channel and time window for the next LOAD_EPG. It is static, so a request set later replaces
     * what an already running EPG task reads in onProgressUpdate and onPostExecute.
     */
    private static EPGLoaderData epgLoaderData;
    /**
     * The most recently constructed task, including keep-alive tasks created by updateSession.
     */
    private static WebAsyncTask instance;
    /**
     * Set from the session-open response. It is cleared by CLOSE_SESSION, by a failed keep-alive,
     * and by the key-rejected dialog, and updateSession only runs while it is non-null.
     */
    private static String sessionId;
    /**
     * Posts the next keep-alive one minute after a successful UPDATE_SESSION.
     */
    private Handler updateSessionHandler = new Handler();
    /**
     * Channel id stored under CHANNEL_ID, read during LOAD_CHANNELS; it is -1 when nothing is
     * stored, and switchChanImmediately branches on that.
     */
    private int savedChannelId;
    private ChannelUnit immediateChan;
    /**
     * When true, extractEPGFromJSON takes the time from the EPG request and selects a program even
     * if the request is not for the current channel; it is reset after each extraction.
     */
    private static boolean chanswitcher;
    /**
     * Reset to 0 in onPreExecute. Only loadCredentialsKey sets it, to 105, when the server rejects
     * the stored key, and onPostExecute then shows the key-not-found dialog instead of handling
     * the signal.
     */
    private int errorCode = -109;
    /**
     * Holds the last server "message" or exception text; the EPG error toast shows it.
     */
    private String exMessage = "";
    private Dialog errorDialog;
    /**
     * EPG tasks currently tracked; each task removes itself when it finishes or is cancelled.
     */
    public static List<WebAsyncTask> epgTasks = new ArrayList<WebAsyncTask>();
    /**
     * Cleared when an UPDATE_FAVORITE task finishes.
     */
    private Handler favoriteHandler;
    /**
     * Keep-alive step. onPostExecute runs it directly after OPEN_SESSION and LOAD_EPG, and after
     * each successful UPDATE_SESSION posts it again one minute later, which forms a repeating
     * chain.
     */
    private Runnable updateSessionRunnable = new Runnable() {
        @Override
        public void run() {
            WebAsyncTask.this.updateSession();
        }
    };

    /**
     * Registers the new task as the static instance. The fragment supplies both UI calls and
     * getActivity for preferences and context, so it must stay attached while the task runs.
     */
    public WebAsyncTask(MainFragment mainFragment) {
        instance = this;
        this.mainFragment = mainFragment;
    }

    public static void setEpgLoaderData(EPGLoaderData epgLoaderData) {
        WebAsyncTask.epgLoaderData = epgLoaderData;
    }

    public static EPGLoaderData getEpgLoaderData() {
        return epgLoaderData;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static WebAsyncTask getInstance() {
        return instance;
    }

    public Runnable getUpdateSessionRunnable() {
        return updateSessionRunnable;
    }

    public Handler getFavoriteHandler() {
        return favoriteHandler;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Runs on the UI thread before each request: it marks a task as running and clears the error
     * state left by a previous run.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Loading.Async = true;
        exMessage = "";
        errorCode = 0;

        // For a deactivated account only the web activity's spinner is shown, and the main
        // fragment is not touched.
        if (Statics.isAccountDeactivated) {
            WebActivity.getInstance().loading(true);
        } else {
            // An EPG load empties the program adapter first, because onProgressUpdate adds the new
            // programs one by one.
            if (Loading.EPG) {
                mainFragment.loadingEPG(true);
                ProgramAdapter progAdapter = ((ProgramAdapter) mainFragment.getEPGListView().getAdapter());
                progAdapter.clear();
                progAdapter.notifyDataSetChanged();
            }
            // Loading.UI works as a one-shot switch. updateSession sets it to false so a
            // keep-alive shows no wait indicator, and this branch sets it back so the next task
            // shows one again.
            if (Loading.UI) {
                mainFragment.setWait(true);
            } else {
                Loading.UI = true;
            }
        }
    }

    @Override
    protected Boolean doInBackground(ServerSignal... params) {

        try {
            serverSignal = params[0];
            JSONObject json;
            switch (serverSignal) {
                // Order matters: loadConfig sets middlewareUrl, the session-open request yields
                // the sessionId that later requests need, and the language and key steps then use
                // that session.
                case OPEN_SESSION:
                    Util.log("_____________________________________ load session");
                    loadConfig();
                    // A progress call with no values makes onProgressUpdate call
                    // setServersAndStart on the UI thread, so playback setup starts while the
                    // session requests continue here.
                    publishProgress();
                    loadServerTime();
                    json = loadSessionId();
                    if (isError(json)) return false;
                    sessionId = json.getString("data");
                    json = loadGeneralSessionParams();
                    if (isError(json)) return false;
                    setAPPLanguage();
                    loadCredentialsKey();
                    // A rejected key fails the task so that onPostExecute shows the key dialog;
                    // other key errors do not stop the session from opening.
                    if (errorCode == 105) return false;

                    Util.log("_____________________________________ load session done");

                    break;
                case UPDATE_SESSION:
                    // Keep-alive request. A non-zero code returns false, and onPostExecute then
                    // logs the user out.
                    json = new JSONObject(MHelper.GetStringFromUrlNew(middlewareUrl + "?m=ska&sid=" + sessionId, null));
                    if (isError(json)) return false;

                    break;
                case LOAD_SERVER_TIME:
                    // Skipped until loadConfig has provided a server address.
                    if (middlewareUrl != null && !"".equals(middlewareUrl)) {
                        loadServerTime();
                    }
                    break;
                case LOGIN_USER:
                    // Posts the login form. On success the current channel is cleared, so the
                    // channel load after login chooses one again, and the returned key may be
                    // saved.
                    json = login();
                    Util.log("LOGIN_USER: " + json);
                    if (isError(json)) return false;
                    MainFragment.setCurrentChannel(null);
                    Util.log("loadUserStatus");
                    saveCredentialsKey(json);
                    Util.log("saveCredentialsKey");
                    break;
                case COMPLETE_LOGIN:
                    loadUserData();
                    Util.log("loadUserData");
                    break;
                case LOG_OUT:
                    json = new JSONObject(MHelper.GetStringFromUrl(middlewareUrl + "?m=out&sid=" + sessionId, null));
                    if (isError(json)) return false;
                    break;
                case SET_LANGUAGE:
                    setAPPLanguage();
                    break;
                // The shared channel list is cleared in place and refilled. The adapter receives
                // each channel only through publishProgress, one index at a time.
                case LOAD_CHANNELS:
                    Util.log("_____________________________________ load channels");
                    json = new JSONObject(MHelper.GetStringFromUrl(middlewareUrl + "?m=chlist&sid=" + sessionId, null));
                    if (isError(json)) return false;
                    JSONArray j_chans = json.getJSONArray("data");
                    List<ChannelUnit> channelsList = MainFragment.getChannelsList();
                    channelsList.clear();
                    if (j_chans.length() != 0) {
                        Statics.isChannelsEmpty = false;
                        Statics.isVideoEnabled = true;

                        // Read here so that switchChanImmediately can compare each streamable
                        // channel with the stored one.
                        savedChannelId = com.priletra.android.tools.Util.get(mainFragment.getActivity(), "CHANNEL_ID", -1);

                        // Comma-joined configuration-set ids for one configuration request; for
                        // sets 7, 9 and 7 it builds "7,9,7", keeping duplicates.
                        StringBuilder ids = new StringBuilder();
                        for (int i = 0; i < j_chans.length(); i++) {
                            JSONObject j_chan = j_chans.getJSONObject(i);
                            ChannelUnit chan = new ChannelUnit();
                            chan.setId(j_chan.getInt("id"));
                            chan.setLid(j_chan.getInt("lid"));

                            chan.setName(j_chan.getString("name"));
                            chan.setLogoUrl(j_chan.getString("logo"));
                            Util.log("logo url0: " + chan.getLogoUrl());
                            chan.setCfgsId(j_chan.getInt("cfgsid"));

                            if (ids.length() > 0) {
                                ids.append(",");
                            }
                            ids.append(chan.getCfgsId());
                            chan.setFlag(chan.CF_VISIBLE);
                            channelsList.add(chan);
                        }
                        // The logo loader is handed the shared list after every channel has been
                        // added.
                        ChanLogoLoader.go(channelsList);
                        Util.log("_____________________________________ load channels done");

                        Util.log("_____________________________________ load channels config");

                        // Fetches the configuration entries for every set id at once; this request
                        // carries no session id.
                        json = new JSONObject(MHelper.GetStringFromUrl(
                                middlewareUrl + "?m=chconfs&ids=" + ids.toString(), null));
                        if (isError(json)) return false;

                        JSONArray j_confs = json.getJSONArray("data");

                        Util.log(j_confs.toString());

                        // group the configuration entries by configuration set id
                        SparseArray<List<JSONObject>> configMap = new SparseArray<List<JSONObject>>();
                        for (int i = 0; i < j_confs.length(); i++) {
                            JSONObject jo = j_confs.getJSONObject(i);
                            int configId = jo.getInt("CONFIGURATION_SET");
                            List<JSONObject> configList = configMap.get(configId);
                            if (configList == null) {
                                configList = new ArrayList<JSONObject>();
                                configMap.put(configId, configList);
                            }
                            configList.add(jo);
                        }

                        for (int i = 0; i < channelsList.size(); i++) {
                            ChannelUnit chan = channelsList.get(i);
                            // A channel whose set id has no entries gets an empty list, so it
                            // keeps its default stream id and servers.
                            List<JSONObject> configList = configMap.get(chan.getCfgsId(), new ArrayList<JSONObject>());
                            for (JSONObject jo : configList) {
                                String key = jo.getString("KEY_NAME");
                                // If a set holds several MS_STREAM_ID entries, the last one wins.
                                if (key.equals("MS_STREAM_ID")) {
                                    chan.setStreamId(jo.getInt("KEY_VALUE"));
                                    immediateChan = chan;
                                }
                                if (key.equals("MS_SERVER")) {
                                    String[] s = jo.getString("KEY_VALUE").split(":");
                                    if (s.length == 2) {
                                        ChannelUnit.MServer srv = chan.new MServer();
                                        srv.ip = s[0];
                                        srv.port = Integer.parseInt(s[1]);
                                        chan.getMservers().add(srv);
                                    }
                                }
                                if (key.equals("MS_MAX_BITRATE")) {
                                    chan.setMaxBitrate(jo.getInt("KEY_VALUE"));
                                }
                                if (key.equals("PIX_URL")) {
                                    chan.setPixURL(jo.getString("KEY_VALUE"));
                                }
                                if (key.equals("PIX_DELTA")) {
                                    chan.setPixDelta(jo.getInt("KEY_VALUE"));
                                }
                            }
                            // A two-value progress call asks onProgressUpdate to try starting this
                            // channel, and the one-value call that follows adds it to the adapter.
                            // Playback can therefore start before the channel is listed.
                            if (chan.getStreamId() != 0) publishProgress(i, 0);
                            publishProgress(i);

                        }
                        Util.log("_____________________________________ load channels config done");
                    } else {
                        // With no channels, video is disabled and the decoder is stopped and
                        // dropped; any failure while stopping is only printed.
                        Statics.isChannelsEmpty = true;
                        Statics.isVideoEnabled = false;

                        try {
                            if (Statics.decoder != null) {
                                Statics.decoder.StopDecoders();
                                Statics.decoder.TerminateThreads();
                                Statics.decoder = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                case LOAD_EPG:
                    // A cancelled task returns early. AsyncTask then calls onCancelled instead of
                    // onPostExecute, which removes the task from epgTasks.
                    if (isCancelled()) return true;
                    if (Statics.isChannelsEmpty)
                        return true;
                    // Asks for the request's channel between its begin and end times, each
                    // formatted by MTimeToString.
                    json = new JSONObject(MHelper.GetStringFromUrl(
                            middlewareUrl + "?m=epg&sid=" + sessionId + "&cid=" + epgLoaderData.getChannelId()
                                    + "&sdt=" + MHelper.MTimeToString(epgLoaderData.getBeginTime()) + "&edt="
                                    + MHelper.MTimeToString(epgLoaderData.getEndTime()), null));
                    if (isError(json)) return false;
                    extractEPGFromJSON(json);
                    epgLoaderData.setChannelEPGDate();
                    break;
                case LOAD_FAVORITE:
                    loadFavoriteChannels();
                    break;
                case UPDATE_FAVORITE:
                    updateFavoriteChannels();
                    break;
                case CLOSE_SESSION:
                    // The shorter timeout is set on the shared helper and is not restored here.
                    // The response is not checked, and the session id is dropped either way.
                    MHelper.ConnectionTimeout = 2000;
                    json = new JSONObject(MHelper.GetStringFromUrl(middlewareUrl + "?m=soff&sid=" + sessionId, null));
                    sessionId = null;
                    break;
                case LOAD_SEARCH_ID:
                    // Returns directly, so the log line after the switch is skipped for this
                    // signal.
                    return loadSearchId();

            }
        } catch (Exception e) {
            exMessage = e.toString();
            Util.log("___________________doInBackground :" + exMessage);
            return false;
        }
        Util.log("_____________________________________ doInBackground done");
        return true;
    }

    /**
     * Requests the bare middleware URL and reads data.time, then stores how far the server clock
     * is ahead of the device. For an adjusted server time of 1,000,600 ms and a device time of
     * 1,000,000 ms, serverTimeDiff becomes 600. Any failure is ignored, which leaves the previous
     * difference in place.
     */
    private void loadServerTime() {
        try {
            Util.log("loadServerTime: "+ middlewareUrl);
            long serverTime = new JSONObject(MHelper.GetStringFromUrl(middlewareUrl, null)).getJSONObject("data").getLong("time");
            Util.log("serverTime: "+serverTime);
            serverTime -= com.priletra.android.tools.Time.getTimeZone();
            Statics.serverTimeDiff = serverTime - new Date().getTime();
            Util.log("Statics.serverTimeDiff: "+Statics.serverTimeDiff);
        } catch (Exception e) {
        }
    }

    /**
     * Called on the UI thread for each channel that has a stream id, in list order. With no stored
     * channel, the first such channel starts if nothing is playing. With a stored id, only that
     * channel starts, and only when nothing is playing. If the channel is already current, it is
     * restarted. For example, with stored id 12 and streamable channels id 5 at index 0 and id 12
     * at index 3, index 0 is skipped and index 3 starts and loads its EPG.
     */
    private void switchChanImmediately(int selectedIndex) {
        immediateChan = MainFragment.getChannelsList().get(selectedIndex);
        if (immediateChan != null) {
            long timeShift = -1;
            // Without a stored channel, once one channel becomes current, later streamable
            // channels see a current channel and do nothing.
            if (savedChannelId == -1) {
                if (timeShift > -1) {
                    mainFragment.switchChannel(immediateChan, timeShift);
                    MainFragment.setCurrentChannel(immediateChan);
                    mainFragment.disableControls(false);
                    if (MainFragment.getCurrentPlayMode() == PlayMode.LIVE) {
                        mainFragment.enableLive(false);
                    } else {
                        mainFragment.enableLive(true);
                    }
                    ChannelAdapter.setSelectedChanIndex(selectedIndex);
                } else if (MainFragment.getCurrentChannel() == null) {
                    mainFragment.switchChannel(immediateChan, 0);
                    MainFragment.setCurrentChannel(immediateChan);
                    mainFragment.disableControls(false);
                    if (MainFragment.getCurrentPlayMode() == PlayMode.LIVE) {
                        mainFragment.enableLive(false);
                    } else {
                        mainFragment.enableLive(true);
                    }
                    ChannelAdapter.setSelectedChanIndex(selectedIndex);
                }

            } else {

                ChannelUnit currentChannel = MainFragment.getCurrentChannel();
                if (currentChannel == null) {
                    if (savedChannelId == immediateChan.getId()) {
                        if (timeShift > -1) {
                            MainFragment.setCurrentChannel(immediateChan);
                            ChannelAdapter.setSelectedChanIndex(selectedIndex);
                            mainFragment.switchChannel(immediateChan, timeShift);
                            mainFragment.loadEPG(null);
                        } else {
                            MainFragment.setCurrentChannel(immediateChan);
                            ChannelAdapter.setSelectedChanIndex(selectedIndex);
                            mainFragment.switchChannel(immediateChan, 0);
                            mainFragment.loadEPG(null);
                        }
                    }
                } else if (immediateChan.getId() == currentChannel.getId()) {
                    mainFragment.switchChannel(currentChannel, 0);
                    mainFragment.disableControls(false);
                    if (MainFragment.getCurrentPlayMode() == PlayMode.LIVE) {
                        mainFragment.enableLive(false);
                    } else {
                        mainFragment.enableLive(true);
                    }
                    ChannelAdapter.setSelectedChanIndex(selectedIndex);
                }
            }
        }
    }

    /**
     * Runs on the UI thread for each publishProgress call.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (serverSignal == null || mainFragment == null) return;
        switch (serverSignal) {
            case OPEN_SESSION:
                setServersAndStart();
                break;
            case LOAD_CHANNELS:
                // two values: a stream id was found for the channel at values[0]
                if (values.length > 1) {
                    switchChanImmediately(values[0]);
                } else {
                    // A single value is the index of a channel to add to the channel adapter.
                    ChannelAdapter adapter = ((ChannelAdapter) mainFragment.getChannelListView().getAdapter());

                    ChannelUnit chan;
                    // An index that is no longer in the shared list is skipped rather than added.
                    try {
                        chan = MainFragment.getChannelsList().get(values[0]);
                        Util.log(chan + " >>>>> " + chan.getStreamId() + " id: " + chan.getId());
                    } catch (Exception e) {
                        break;
                    }

                    adapter.add(chan);
                    adapter.notifyDataSetChanged();
                }
                break;
            // Reads the program at the published index from the request channel's EPG list. It
            // does nothing without a request or a channel, and an index outside the list is
            // skipped.
            case LOAD_EPG:
                if (epgLoaderData != null) {
                    ChannelUnit channel = epgLoaderData.getChannel();
                    if (channel == null) break;
                    ProgramAdapter progAdapter = ((ProgramAdapter) mainFragment.getEPGListView().getAdapter());
                    ProgramUnit programUnit;
                    try {
                        programUnit = channel.getEpg().get(values[0]);
                    } catch (Exception e) {
                        break;
                    }
                    progAdapter.add(programUnit);
                    progAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Applies the decoder parameters from the app config, ignoring failures. The play mode depends
     * on VIDEO_TIME_SHIFT: a stored value of 0 or more gives NORMAL, and the default -1 gives
     * LIVE. A stored credentials key marks the user as logged in.
     */
    private void setServersAndStart() {
        try {
            Util.log(AppConfig.log());
            PriletraDecoder.setParams(AppConfig.getCurrentAppParams().getDecoderParams());
            Util.log("____________parames was setted____________________");

        } catch (Exception e) {}
        long timeShift = com.priletra.android.tools.Util.get( mainFragment.getActivity(), "VIDEO_TIME_SHIFT", -1l);
        if (timeShift > -1) {
            MainFragment.setCurrentPlayMode(PlayMode.NORMAL);
        } else {
            MainFragment.setCurrentPlayMode(PlayMode.LIVE);
        }

        String credentialsKey = com.priletra.android.tools.Util.get(mainFragment.getActivity(),"CREDENTIALS_KEY", "failed to retrieve key!");
        if (!"failed to retrieve key!".equals(credentialsKey)) {
            Statics.isLoggedIn = true;
        }

        // startVideo must leave Statics.decoder set, because PlayerPlay is called on it directly.
        mainFragment.startVideo();
        Statics.decoder.PlayerPlay();

        PriletraDashboard.show();
    }

    /**
     * Runs on the UI thread after doInBackground, except for a cancelled task.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // A rejected key shows a dialog, and Loading.Async stays true until the user taps it, so
        // keep-alives stay suppressed meanwhile. The tap clears the session and opens the login
        // screen.
        if (!result && errorCode == 105) {
            Util.clearDialog(errorDialog);
            errorDialog = Util.showErrorPopup(mainFragment.getActivity(),
                    Util.getStrFromResById(mainFragment.getActivity(), R.string.s_kredential_key_not_found), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Loading.Async = false;
                    sessionId = null;
                    mainFragment.afterLogOut(true);
                    mainFragment.openLoginActivity();
                    Util.clearDialog(errorDialog);
                }
            });
        } else {

            Loading.Async = false;


            if (serverSignal == null) return;
            switch (serverSignal) {
                // After a session opens, a logged-in user gets favorites, channels and user info.
                // Otherwise the app logs in with any credentials on the login screen, or loads
                // channels without a user. The keep-alive chain then starts.
                case OPEN_SESSION:
                    if (!result) {
                        Util.showErrorPopup(mainFragment.getActivity(),
                                Util.getStrFromResById(mainFragment.getActivity(), R.string.s_session_error));
                    } else {
                        Util.log("open session PostExecute");
                        if (Statics.isLoggedIn) {
                            mainFragment.initFavorite();
                            mainFragment.loadChannels();
                            mainFragment.updateUserInfo();
                        } else {
                            if (!LoginActivity.isCredentialsEmpty()) {
                                Loading.Async = false;
                                mainFragment.loginUser();
                            } else {
                                Util.log("loadin channels after sesion open");
                                mainFragment.loadChannels();

                            }
                        }
                        updateSessionRunnable.run();
                    }

                    // Cleared whether or not the session opened.
                    MainFragment.setWebAsyncTask(null);
                    break;
                // A failed keep-alive logs the user out. A successful one schedules the next in
                // 60,000 ms. If another task is running when that fires, updateSession does
                // nothing and the chain waits for the next OPEN_SESSION or LOAD_EPG to start it
                // again.
                case UPDATE_SESSION:
                    if (!result) {
                        sessionId = null;
                        Loading.Async = false;
                        mainFragment.afterLogOut(true);
                        mainFragment.openLoginActivity();
                    } else {
                        updateSessionHandler.postDelayed(updateSessionRunnable, 1000 * 60);
                    }
                    break;
                // A failed login clears the save-credentials choice and shows the login error. A
                // successful one restarts MainActivity from the login activity and loads user data
                // in a new task.
                case LOGIN_USER:
                    if (!result) {
                        LoginActivity.setSaveDataSelected(false);
                        mainFragment.afterLogOut(true);
                        LoginActivity.showError();
                    } else {

                        Statics.isLoggedIn = true;
                        Loading.Async = false;
                        MainActivity.closeOldActivity();
                        mainFragment.startActivity(new Intent(LoginActivity.getInstance(), MainActivity.class));
                        LoginActivity.closeOldActivity();
                        try {
                            // The thread-pool executor lets COMPLETE_LOGIN run without queuing
                            // behind tasks started with plain execute.
                            new WebAsyncTask(mainFragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    ServerSignal.COMPLETE_LOGIN);
                        } catch (Exception e) {

                        }
                    }

                    break;
                case COMPLETE_LOGIN:
                    if (result) {
                        mainFragment.updateUserInfo();
                        mainFragment.initFavorite();
                    }
                    break;
                case LOG_OUT:
                    if (!result) {
                        Util.showErrorPopup(mainFragment.getActivity(),
                                Util.getStrFromResById(mainFragment.getActivity(), R.string.s_log_out_error));
                    } else {
                        if (Statics.isAccountDeactivated) {
                            WebActivity.getInstance().loading(false);
                        }
                        MainFragment.setCurrentChannel(null);
                        MainFragment.setCurrentPlayMode(PlayMode.LIVE);
                        mainFragment.afterLogOut(true);
                        mainFragment.openLoginActivity();
                    }
                    break;
                case SET_LANGUAGE:
                    mainFragment.loadChannels();
                    break;
                // The error popup does not stop the rest of this branch. An empty channel list
                // resets the player state and returns to the login screen.
                case LOAD_CHANNELS:
                    if (!result) {
                        Util.showErrorPopup(mainFragment.getActivity(),
                                Util.getStrFromResById(mainFragment.getActivity(), R.string.s_loading_channels_error));
                    }
                    if (!Statics.isChannelsEmpty) {
                        Statics.channelsChanged = true;
                    } else {
                        MainFragment.setCurrentChannel(null);
                        MainFragment.setCurrentPlayMode(PlayMode.LIVE);
                        mainFragment.afterLogOut(true);
                        mainFragment.openLoginActivity();
                        break;
                    }
                    // Favorites are fetched when a user is known and none are held yet. When
                    // favorites already exist, a language change only refreshes them.
                    if (!UserData.isUserDataEmpty() && MainFragment.getFavoriteChannels() != null) {
                        if (MainFragment.getFavoriteChannels().isEmpty()) {
                            mainFragment.loadFavorite();
                        } else if (Statics.isLanguageChanged) {
                            Statics.isLanguageChanged = false;
                            mainFragment.refreshFavorite();
                        }
                    }
                    // Covers a language change when the favorite block above did not run or did
                    // not reset the flag.
                    if (Statics.isLanguageChanged) {
                        Statics.isLanguageChanged = false;
                        mainFragment.refreshFavorite();
                    }
                    // Picks a channel when switchChanImmediately set none during loading.
                    if (MainFragment.getCurrentChannel() == null) {
                        mainFragment.switchAndSetCurrentChannel();
                    }
                    if (Statics.isChannelsEmpty) {
                        Loading.Async = false;
                        mainFragment.clearEPGView();
                    } else {
                        Loading.Async = false;
                        mainFragment.setEPGDate(PriletraDecoder.GetVisibleTime());
                        // Channels load the EPG themselves only while this flag is set; each
                        // finished EPG task sets it again.
                        if (Statics.isEPGLoadEnableAfterChannel) {
                            mainFragment.loadEPG(null);
                        }
                    }
                    Statics.updateChannels = false;
                    mainFragment.scrollChannels();

                    break;
                // The task leaves epgTasks and stops the pull-to-refresh spinner before the
                // empty-channel check, so both happen even when there are no channels.
                case LOAD_EPG:
                    if (epgTasks != null) {
                        epgTasks.remove(this);
                    }
                    if (mainFragment != null) {
                        SwipyRefreshLayout refreshLayout = mainFragment.getRefreshLayout();
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                    Statics.isEPGLoadEnableAfterChannel = true;
                    if (Statics.isChannelsEmpty) {
                        break;
                    }
                    if (epgLoaderData != null) {
                        mainFragment.setEPGDate(epgLoaderData.getTime());
                        ChannelUnit channel = epgLoaderData.getChannel();
                        if (channel != null) {
                            // Records when this channel's EPG was last loaded, using the device
                            // clock.
                            channel.setLastLoadedEPGTime(new Date().getTime());
                        }
                    } else {
                        mainFragment.setEPGDate(PriletraDecoder.GetVisibleTime());
                    }
                    mainFragment.scrollEPGView();
                    Loading.EPG = false;
                    mainFragment.loadingEPG(false);

                    // An EPG load also restarts the keep-alive chain.
                    updateSessionRunnable.run();

                    if (!result) {
                        Util.log("Error loading epg: " + exMessage);
                        Util.showErrorPopup(mainFragment.getActivity(),
                                Util.getStrFromResById(mainFragment.getActivity(), R.string.s_loading_epg_error));
                        Util.toast(mainFragment.getActivity(), "Error loading epg: " + exMessage, true);
                    }
                    break;
                case LOAD_FAVORITE:
                    mainFragment.updateChannelsView();
                    mainFragment.setFavState();
                    break;
                case UPDATE_FAVORITE:
                    favoriteHandler = null;
                    break;
                // If the user did not choose to keep credentials, closing the session also runs
                // the logout cleanup. A logged-in user's favorites are cleared either way.
                case CLOSE_SESSION:
                    System.gc();
                    if (!LoginActivity.isSaveDataSelected()) {
                        mainFragment.afterLogOut(false);
                        Statics.updateChannels = false;
                    }
                    if (Statics.isLoggedIn) {
                        MainFragment.getFavoriteChannels().clear();
                    }
                    break;
            }
            // Clears the wait indicator for every signal handled in this branch.
            mainFragment.setWait(false);
        }
    }

    /**
     * Parses the remote app configuration with the activity's context, then takes the middleware
     * URL from it. Errors are logged and swallowed, so middlewareUrl keeps its previous value,
     * which is null on first use.
     */
    private void loadConfig() throws Exception {
        try {
            AppConfig.parse(mainFragment.getActivity(), "http://config.example:9494/conf/priletra_lab.cfg");
            middlewareUrl = AppConfig.getMiddlewareUrl();
            Util.log("middlewareUrl = "+ middlewareUrl);
        } catch (Exception e) {
            Util.log("WebAsyncTask -> loadConfig: Exception: " + e.toString());
        }
    }



    /**
     * Returns true and stores the server "message" when "code" is non-zero; for code 0 it returns
     * false. A response without "code" throws JSONException, which fails the task through
     * doInBackground's catch.
     */
    private boolean isError(JSONObject json)
            throws JSONException, NullPointerException {
        boolean error = false;
        if (json.getInt("code") != 0) {
            exMessage = json.getString("message");
            error = true;
        }
        return error;
    }

    /**
     * Sends device details as a POST form to open a session. The connection type is "wifi" on
     * Wi-Fi and otherwise whatever Util reports, and the location is included only when it was
     * set.
     */
    private JSONObject loadSessionId() throws Exception {
        List<Pair<String, String>> postList = new ArrayList<Pair<String, String>>();
        FragmentActivity activity = mainFragment.getActivity();
        postList.add(new Pair<String, String>("device_id1", Util.getDeviceId(activity)));

        postList.add(new Pair<String, String>("device_name", Util.getDeviceName()));

        postList.add(new Pair<String, String>("device_type", "Android"));

        postList.add(new Pair<String, String>("player_id", "JNI_" + 1));

        String ipAdress = Util.getLocalIpAddress();
        postList.add(new Pair<String, String>("ipaddress", ipAdress));

        if (location != null) {
            postList.add(new Pair<String, String>("location", location));
        }

        postList.add(new Pair<String, String>("resolution", Util.getResolution(activity)));
        String connectionType = null;
        String wifiSsid = null;

        if (Util.isConnectionTypeWifi(activity)) {
            connectionType = "wifi";
            wifiSsid = Util.getWifiSsid(activity);
            if (wifiSsid == null)
                wifiSsid = "";
        } else {
            connectionType = Util.getConnectionType(activity);
        }

        postList.add(new Pair<String, String>("connection_type", connectionType));
        postList.add(new Pair<String, String>("time_zone", String.valueOf(com.priletra.android.tools.Time.getTimeZone())));

        postList.add(new Pair<String, String>("os_version", Util.getOSVersion()));
        // The MAC address is sent with its separators removed: "AA:BB:CC:DD:EE:FF" becomes
        // "AABBCCDDEEFF", and "aabb.ccdd.eeff" becomes "aabbccddeeff". A null address is sent as
        // an empty string.
        String macAddress = Util.getMacAddress(activity);
        if (macAddress == null)
            macAddress = "";
        if (macAddress.contains(":"))
            macAddress = macAddress.replaceAll(":","");
        if (macAddress.contains("."))
            macAddress = macAddress.replace(".","");

        postList.add(new Pair<String, String>("mac_address", macAddress));
        // The SSID is only sent on Wi-Fi, and only when it is non-empty; a null SSID was turned
        // into "" above and is therefore left out.
        if (wifiSsid!= null && !wifiSsid.isEmpty())
            postList.add(new Pair<String, String>("p_ssid", wifiSsid));

        return new JSONObject(MHelper.GetStringFromUrl(
                middlewareUrl + "?m=son", postList));
    }


    /**
     * Replaces the request's EPG with the programs in the response and publishes each index so the
     * adapter fills as the list is parsed.
     */
    private void extractEPGFromJSON(JSONObject json)
            throws JSONException, NullPointerException {
        JSONArray epgArray = json.getJSONArray("data");
        epgLoaderData.clearEPG();

        // The time used to choose a program, in order of precedence: with a switch flag it is the
        // request's time, and switchingEPG is cleared; otherwise a seek time of 0 or more;
        // otherwise the decoder's visible time.
        long visibleTime = PriletraDecoder.GetVisibleTime();
        if (MainFragment.switchingEPG || chanswitcher) {
            visibleTime = epgLoaderData.getTime();
            MainFragment.switchingEPG = false;
        } else if (Statics.seekTime > -1) {
            visibleTime = Statics.seekTime;
        }

        int length = epgArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject j_prog = epgArray.getJSONObject(i);

            ProgramUnit prog = new ProgramUnit();
            prog.setName(j_prog.getString("title"));
            long beg = MHelper.StringToMTime(j_prog.getString("start"));
            long end = MHelper.StringToMTime(j_prog.getString("end"));
            prog.setBeg(beg);
            prog.setEnd(end);
            prog.setChannelId(epgLoaderData.getChannelId());
            epgLoaderData.addEPG(prog);

            // select the program running at the visible time
            if ((MainFragment.getCurrentChannel() != null && MainFragment.getCurrentChannel().getId() == epgLoaderData.getChannelId() || chanswitcher)
                    && visibleTime >= beg && visibleTime <= prog.getEnd()) {
                Util.log("||||||||||||||||||||||| " + i);
                ProgramAdapter.setSelectedEPGIndex(i);
                chanswitcher = false;
            }
            publishProgress(i);
        }
        // Cleared even when no program matched.
        chanswitcher = false;
    }

    /**
     * Starts a keep-alive only when a session exists and no other task is running. Clearing
     * Loading.UI keeps the keep-alive task from showing the wait indicator. It must run on the UI
     * thread, because it calls execute.
     */
    private void updateSession() {
        if (sessionId != null && !Loading.Async) {
            Loading.UI = false;
            new WebAsyncTask(mainFragment).execute(ServerSignal.UPDATE_SESSION);
        }

    }

    /**
     * Requests the general session parameters with type 1; the caller only checks the response
     * code.
     */
    private JSONObject loadGeneralSessionParams() throws Exception {
        return new JSONObject(MHelper.GetStringFromUrl(
                middlewareUrl + "?m=gsp&sid=" + sessionId + "&type=1", null));
    }

    /**
     * Sends the stored language and video quality, each defaulting to 1, to the server. Failures
     * throw into doInBackground's catch.
     */
    private void setAPPLanguage() throws Exception {
        int language = com.priletra.android.tools.Util.get(mainFragment.getActivity(), "APP_LANGUAGE", 1);
        JSONObject j_res = new JSONObject(MHelper.GetStringFromUrl(
                middlewareUrl + "?m=ssp&sid=" + sessionId + "&lang=" + language + "&maxq=" + com.priletra.android.tools.Util.get(mainFragment.getActivity(), "VIDEO_QUALITY", 1), null));
    }

    /**
     * Reads the key from default shared preferences, where the "failed to retrieve key!" default
     * means no key is stored, and skips the request in that case. Code 105 marks the key as
     * rejected. Other non-zero codes only record the message, and the session still opens. On
     * success, the user is marked logged in and user data is loaded.
     */
    private void loadCredentialsKey() throws Exception {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(mainFragment.getActivity());
        String credentialsKey = sharedPrefs.getString("CREDENTIALS_KEY",
                "failed to retrieve key!");
        if (!"failed to retrieve key!".equals(credentialsKey)) {
            List<Pair<String, String>> postList = new ArrayList<Pair<String, String>>();
            postList.add(new Pair<String, String>("key", credentialsKey));
            JSONObject j_res = new JSONObject(MHelper.GetStringFromUrl(middlewareUrl
                            + "?m=kin&sid=" + sessionId, postList)
            );

            if (j_res.getInt("code") == 105) {
                errorCode = 105;
            } else if (!isError(j_res)) {
                Statics.isLoggedIn = true;
                Util.log("loadCredentialsKey => Statics.isLoggedIn: " + Statics.isLoggedIn);

                Loading.Async = false;
                loadUserData();
            }
        }
    }

    /**
     * Fetches the user's name and logo. For a non-zero code it does nothing, so a logged-in user
     * can remain without user data.
     */
    private void loadUserData() throws Exception {
        Util.log("loadUserData pre");
        JSONObject j_res = new JSONObject(MHelper.GetStringFromUrl(
                middlewareUrl + "?m=gud&sid=" + sessionId, null));

        Util.log("loadUserData: " + j_res);
        if (j_res.getInt("code") == 0) {
            JSONObject userData = (JSONObject) j_res.get("data");
            String userName = userData.getString("name");
            Bitmap userLogo;

            try {
                Util.log("downloading img pre");

                // Any failure while fetching the logo, including a bad URL or a timeout after 20
                // s, falls back to the bundled default image.
                URL url = new URL(userData.getString("logo"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(20000);
                InputStream inputStream = conn.getInputStream();
                userLogo = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                conn.disconnect();
                Util.log("downloading img in loadUserData completed");

            } catch (Exception e) {
                userLogo = BitmapFactory.decodeResource(mainFragment.getResources(), R.drawable.default_user);
                Util.log("default img was decoded loadUserData");

            }

            UserData.setUserData(userName, userLogo);
            // Runs only after the name and logo have been stored.
            loadLoggedUserAuthorizationData();
        }
    }

    /**
     * Reads username, hash and salt from the response's data object without checking its code, so
     * a missing field throws into doInBackground's catch.
     */
    private void loadLoggedUserAuthorizationData() throws Exception {
        JSONObject j_res = new JSONObject(MHelper.GetStringFromUrl(
                middlewareUrl + "?m=guk&sid=" + sessionId, null));

        JSONObject userData = (JSONObject) j_res.get("data");

        String username = userData.getString("username");
        UserData.setUserName(username);
        String hash = userData.getString("hash");
        UserData.setHash(hash);
        String salt = userData.getString("salt");
        UserData.setSalt(salt);
    }

    /**
     * Posts the login screen's user name and password as the "un" and "pwd" form fields; only the
     * user name is logged.
     */
    private JSONObject login() throws Exception {
        List<Pair<String, String>> postList = new ArrayList<Pair<String, String>>();
        postList.add(new Pair<String, String>("un", LoginActivity.getUserName()));
        postList.add(new Pair<String, String>("pwd", LoginActivity.getPassword()));
        Util.log("login-> user: " + LoginActivity.getUserName());

        return new JSONObject(MHelper.GetStringFromUrl(middlewareUrl
                + "?m=uin&sid=" + sessionId, postList));
    }

    /**
     * Saves the returned key only if the user chose to keep credentials. An empty key turns that
     * choice off instead, and a response without "data" throws.
     */
    private void saveCredentialsKey(JSONObject json)
            throws JSONException, NullPointerException {
        if (LoginActivity.isSaveDataSelected()) {
            String credentialsKey = json.getString("data");
            if (!"".equals(credentialsKey) && credentialsKey != null) {
                com.priletra.android.tools.Util.add(mainFragment.getActivity(), "CREDENTIALS_KEY", credentialsKey);
            } else {
                LoginActivity.setSaveDataSelected(false);
            }
        }
    }

    /**
     * Rebuilds the shared favorites list in place, in the server's order. Each id is matched
     * against the loaded channels, and ids with no matching channel are skipped. Matched channels
     * are flagged as favorites, and no flag is cleared here.
     */
    private void loadFavoriteChannels() throws Exception {
        JSONObject jo = new JSONObject(MHelper.GetStringFromUrl(middlewareUrl
                + "?m=gfav&sid=" + sessionId, null));
        JSONArray jsonArray = jo.getJSONArray("data");
        List<ChannelUnit> favoriteChannels = MainFragment
                .getFavoriteChannels();
        favoriteChannels.clear();
        ArrayList<ChannelUnit> channelsList = MainFragment.getChannelsList();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            for (ChannelUnit item : channelsList) {
                if (item.getId() == jsonArray.getInt(i)) {
                    item.setFavorite(true);
                    favoriteChannels.add(item);
                    Util.log(item.toString());
                    break;
                }
            }
        }
    }

    /**
     * Joins the favorite ids with ":": for ids 3, 8 and 15, favChanSize is 2, the loop builds
     * "3:8:", and the last id gives "3:8:15". With no favorites, favChanSize is -1 and an empty
     * list is sent.
     */
    private void updateFavoriteChannels() throws Exception {
        String favChanIds = "";
        List<ChannelUnit> favoriteChannels = MainFragment
                .getFavoriteChannels();

        int favChanSize = favoriteChannels.size() - 1;
        for (int i = 0; i < favChanSize; i++) {
            favChanIds += favoriteChannels.get(i).getId();
            favChanIds += ":";
        }
        if (favChanSize >= 0) favChanIds += favoriteChannels.get(favChanSize).getId();
        JSONObject jo = new JSONObject(MHelper.GetStringFromUrl(middlewareUrl
                + "?m=sfav&sid=" + sessionId + "&list=" + favChanIds, null));
    }

    /**
     * Closes the session from anywhere, using the fragment's current instance.
     */
    public static void closeSession() {
        new WebAsyncTask(MainFragment.getInstance()).execute(ServerSignal.CLOSE_SESSION);
    }

    /**
     * Returns true only when the shared channel list is non-empty.
     */
    private boolean loadSearchId() {
        boolean found = false;
        List<ChannelUnit> channelList = MainFragment.getChannelsList();
        if (channelList != null && channelList.size() != 0) {
            String ids = "";
            for (ChannelUnit channel : channelList) {
                ids += channel.getId() + ",";
            }
            ids.substring(0, ids.length() - 1);
            found = true;
        }
        return found;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        removeFromEpgTasks();
    }

    /**
     * AsyncTask's default onCancelled(result) calls onCancelled(), so both overrides run and the
     * removal happens twice. The second removal finds nothing to remove.
     */
    @Override
    protected void onCancelled(Boolean aBoolean) {
        super.onCancelled(aBoolean);
        removeFromEpgTasks();
    }


    private void removeFromEpgTasks() {
        Util.log("epg cancled --------------------------------------------");
        if (epgTasks != null) {
            epgTasks.remove(this);
        }
    }
}
