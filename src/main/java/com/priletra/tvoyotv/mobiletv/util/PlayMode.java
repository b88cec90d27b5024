package com.priletra.tvoyotv.mobiletv.util;

/**
 * Names the playback states, from stopped and paused to live.
 */
public enum PlayMode {
    NONE,
    STOP,
    NORMAL,
    PAUSE,
    FORWARD,
    BACKWARD,
    SLOW,
    LIVE
}
