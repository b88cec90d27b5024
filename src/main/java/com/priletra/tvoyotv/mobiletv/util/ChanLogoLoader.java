/*
 * Downloads the logo of each channel in a list on a background thread and stores it on its
 * ChannelUnit. After each stored logo it refreshes the channel list's adapter. go is the only way
 * to start it: it finds the adapter through MainFragment's channel list and does nothing if the
 * list, any of these or the adapter is missing. Running on the thread pool lets it overlap other
 * AsyncTasks.
 */
package com.priletra.tvoyotv.mobiletv.util;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ListView;

import com.priletra.tvoyotv.mobiletv.ui.adapters.ChannelAdapter;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class ChanLogoLoader extends AsyncTask<Void, Integer, Void> {
    private ChannelAdapter adapter;
    private List<ChannelUnit> data;

    /**
     * Private, so tasks are created only through go, which supplies the adapter.
     */
    private ChanLogoLoader(List<ChannelUnit> data, ChannelAdapter adapter) {
        this.data = data;
        this.adapter = adapter;
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (int i = 0; i < data.size(); i++) {
            ChannelUnit chan = data.get(i);
            String url = chan.getLogoUrl();

            // A failure on one channel skips only that channel and the loop goes on. If decoding
            // returns null, a null logo is still set and published.
            try {
                Util.log("Logo url: " + url);
                InputStream in = new URL(url).openStream();
                chan.setLogo(BitmapFactory.decodeStream(in));
                in.close();
                Util.log("Logo url: " + chan.getLogo());
                publishProgress(i);
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Runs on the UI thread once per published logo and redraws the whole list.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    public static void go(List<ChannelUnit> data) {

        if (data != null) {
            MainFragment instance = MainFragment.getInstance();
            if (instance != null) {
                ListView channelListView = instance.getChannelListView();
                if (channelListView != null) {
                    ChannelAdapter adapter = (ChannelAdapter) channelListView.getAdapter();
                    if(adapter != null) {
                        new ChanLogoLoader(data, adapter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }

    }
}
