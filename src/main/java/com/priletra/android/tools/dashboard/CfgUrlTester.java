/*
 * Checks off the main thread that a candidate configuration URL, read from ConfigManager, returns
 * text that parses as a JSON object. It reports the outcome to ConfigManager.postCheck on the main
 * thread; check is the entry point and starts the task on the shared thread pool.
 */
package com.priletra.android.tools.dashboard;

import android.app.Activity;
import android.os.AsyncTask;

import com.priletra.android.tools.Net;
import com.priletra.android.tools.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class CfgUrlTester extends AsyncTask<Void, Void, Boolean> {
    private ConfigManager configManager;

    public CfgUrlTester(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String cfg;
        try {
            String url = configManager.getNewCfgUrl();
            // A missing URL counts as a failed check.
            if (url == null) {
                return false;
            }
            cfg = Net.GetStringFromUrl(url, null);
            // only checks that the response parses as JSON
            new JSONObject(cfg);
        } catch (JSONException e) {
            return false;
        } catch (Exception ex){
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the main thread, so postCheck may touch the dialog views.
        configManager.postCheck(result);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        configManager = null;
    }

    public static void check(ConfigManager configManager, Activity activity) {
        if (configManager != null) {
            try {
                CfgUrlTester ct = new CfgUrlTester(configManager);
                ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception ex) {
                Util.toast(activity, "Can not check inserted url please try again!");
            }
        }
    }
}
