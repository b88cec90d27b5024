/*
 * Holds app-wide mutable state as public static fields, from UI flags to the shared decoder and
 * video surface, and wraps the decoder calls that start a channel. PrepareDecoder stops playback
 * and loads the channel's server list and bitrate cap into the decoder options, and SwitchChannel
 * then tunes live or at a timeshift position. Both read decoder, so it has to be assigned before
 * either is called.
 */
package com.priletra.tvoyotv.mobiletv.helpers;

import android.app.Dialog;
import android.content.Context;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;

import com.priletra.android.player.PriletraDecoder;
import com.priletra.android.tools.dashboard.PriletraDashboard;
import com.priletra.tvoyotv.mobiletv.MainActivity;
import com.priletra.tvoyotv.mobiletv.util.ChannelUnit;
import com.priletra.tvoyotv.mobiletv.util.Util;

public abstract class Statics {
    public static boolean isLoggedIn = false;
    public static boolean isOrientationChangedByUser;
    public static boolean isUserOrientationPortrait;
    public static boolean fakeLive;
    
    public static String searchId;

    public static boolean isAccountDeactivated = false;
    public static boolean enableSwipeOnViewPager = false;
    public static boolean enableOnFlingOnViewPager = true;
    public static boolean enableEPGLoadingByActionUp = true;
    public static boolean isNewFragmentNeeded;
    public static boolean notificationClosedByUser;
    public static boolean channelsChanged=false;
    public static boolean isChannelsEmpty=true;
    public static boolean sharing=false;
    public static boolean firstTimeLogIn;
    public static boolean isVideoEnabled=true;
    public static boolean updateChannels=false;
    public static boolean timeLine;
    public static boolean isShareActive=false;
    public static boolean loadingMore;

    /**
     * Null until assigned elsewhere; PrepareDecoder, both SwitchChannel methods and RewindHelper
     * dereference it without a check.
     */
    public static PriletraDecoder decoder=null;
    public static SurfaceView surfaceView=null;
    public static BitmapCash bitmapCash;
    public static boolean userLeaveHint=false;


    public static Dialog globalPopup;
    /**
     * Read by SwipeRewind to invert swipe direction: when true, the left side seeks forward and
     * the right side seeks back.
     */
    public static boolean changeDir;
    public static boolean isLanguageChanged;
    public static boolean isSwipeRewindEnabled=true;
    public static boolean isPicsRewindGoing;
    /**
     * Set by SwipeRewind on the first seeking move of a swipe and cleared when the finger lifts.
     */
    public static boolean isSwipeRewindGoing;
    public static long serverTimeDiff;
    public static boolean isEPGLoadEnableAfterChannel=true;
    public static String searchText="";
    public static long switchChanTime=-1;
    public static long seekTime=-1;
    /**
     * Evaluated when the class is first loaded, so MainActivity.getInstance() must already return
     * an activity by then, or class initialization fails.
     */
    public static InputMethodManager inputMethodManager = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

    public static void PrepareDecoder(ChannelUnit chan) {
        decoder.PauseThreads();
        decoder.StopDecoders();
        PriletraDecoder.OptionsClearServers();

        // An empty server list adds no servers, but the bitrate cap is still set below.
        if (chan.getMservers().size()>0) {
            // The connection count is the server count capped at MAX_CONNECTIONS and raised to at
            // least MIN_CONNECTIONS; the modulo reuses servers when the list is shorter, e.g. 2
            // servers against a minimum of 3 add indices 0, 1, 0.
            int len=Math.max(PriletraDecoder.MIN_CONNECTIONS, Math.min(chan.getMservers().size(), PriletraDecoder.MAX_CONNECTIONS));
            for (int c=0; c<len; c++) {
                int index=c %chan.getMservers().size();
                String ip=chan.getMservers().get(index).ip;
                int port=chan.getMservers().get(index).port;
                // Only the IP goes to the decoder; the port is only logged.
                PriletraDecoder.OptionsAddServer(ip);
                Util.log("Server "+(c+1)+" = "+ip+":"+port);
            }
        }
        Util.log("Stream ID = "+chan.getStreamId());
        Util.log("Max Bitrate = "+chan.getMaxBitrate());
        Util.log("Pix URL = "+chan.getPixURL());
        PriletraDecoder.SetMaxBitrate(chan.getMaxBitrate());
    }

    /**
     * Tunes live at offset 0 and reports true; a null channel tunes nothing and reports false.
     */
    public static boolean SwitchChannel(ChannelUnit chan) {
        Util.log("_____________________________________ switching channel");
        if (chan==null) return false;
        PriletraDashboard.setChanIdsAndPix(chan.getId(), chan.getStreamId(), chan.getPixURL());
        decoder.TuneLive(chan.getStreamId(), "", 0);
        return true;
    }

    /**
     * Tunes the channel's stream at nTime and reports true; a null channel tunes nothing and
     * reports false.
     */
    public static boolean SwitchChannel(ChannelUnit chan, long nTime) {
        if (chan==null) return false;
        PriletraDashboard.setChanIdsAndPix(chan.getId(), chan.getStreamId(), chan.getPixURL());
        decoder.TuneTS(chan.getStreamId(), nTime);
        return true;
    }
}
