/*
 * Actions the dashboard asks its host for; ConfigManager calls restartApp.
 */
package com.priletra.android.tools.dashboard;

public interface DashboardCallback {
    void restartPlayer();

    void restartApp();

    void switchChanToLive();
}
