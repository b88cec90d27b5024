/*
 * Defines the playback states a player can be in, from stopped to live.
 */
package com.priletra.android.tools;

public enum PlayMode {
	NONE, STOP, NORMAL, PAUSE, FORWARD, BACKWARD, SLOW, LIVE
}
