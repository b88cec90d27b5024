/*
 * Shows a popup listing this process's log lines tagged PriletraOTTJNI, refreshed about once a
 * second while it is open. onClick opens the popup and posts this Runnable on a main-thread
 * Handler. run reads the log on a new thread and posts the text back, where it becomes one adapter
 * entry and the next run is scheduled LOG_REFRESH_INTERVAL ms later. Each read runs logcat -d and
 * then logcat -c, so an entry holds only lines logged since the previous read. hide clears the
 * list, dismisses the popup and drops the handler, which ends the loop.
 */
package com.priletra.android.tools.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priletra.android.tools.R;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.customui.CustomRecyclerLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogManager implements View.OnClickListener, View.OnLongClickListener, Runnable {
    public static final String LOG_PARAMS = "logcat -d -v time";
    public static final String LOG_PARAMS_END = "logcat -c";
    public static final String LOG_TAG = "PriletraOTTJNI";
    /**
     * Marker stripped from each kept line; for pid 1234 it is I/PriletraOTTJNI(1234).
     */
    public static final String LOG_FILTER = "I/" + LOG_TAG + "(";
    public static final String LOG_FILTER_END = ")";
    /**
     * Delay in milliseconds between one entry being added and the next read starting.
     */
    public static final int LOG_REFRESH_INTERVAL = 1000;

    private Activity activity;
    private View rootView;
    private Views views;
    private Handler handler;
    private PopupWindow logDialog;
    private View log;
    private PopupWindow dashboardDialog;
    /**
     * Set in init; it is true on phones, where opening the log hides the dashboard.
     */
    private boolean hideDashboard;

    @SuppressLint("InflateParams")
    public LogManager(Activity activity, LayoutInflater layoutInflater, View rootView, PopupWindow dashboardDialog) {
        this.activity = activity;
        log = layoutInflater.inflate(R.layout.log, null);
        this.rootView = rootView;
        this.dashboardDialog = dashboardDialog;
        views = new Views();
        handler = new Handler();
        // init needs the inflated log view, because the popup wraps it.
        init();

    }

    private void init() {
        Point displayPoint = Util.getDisplayPoint(activity);
        // Point.offset adds to the display size, so each branch below grows or shrinks the popup's
        // width and height by amounts based on delta.
        int delta = (int) Util.pixelToDp(activity, 300);
        if (Util.isPhone(activity)) {
            // On phones the width shrinks by delta and the height grows by delta.
            displayPoint.offset(-delta, delta);
            hideDashboard = true;
        } else if (Util.isTablet7(activity)) {
            hideDashboard = false;
            if (Util.isPortraitMode(activity)) {
                // On 7-inch portrait screens the width loses delta and the height is halved, for
                // example from 1600 to 800.
                displayPoint.offset(-delta, displayPoint.y / -2);
            } else {
                // On 7-inch landscape screens the width is halved and the height loses twice
                // delta.
                displayPoint.offset(displayPoint.x / -2, delta * -2);
            }
        } else {
            hideDashboard = false;
            if (Util.isPortraitMode(activity)) {
                displayPoint.offset(delta / -2, displayPoint.y / -3);
            } else {
                // Other landscape screens get a width of exactly 1500: for a width of 1920 the
                // offset is -(1920 - 1500) = -420.
                displayPoint.offset((displayPoint.x -1500) * -1, delta / -2);
            }
        }
        logDialog = new PopupWindow(log, displayPoint.x, displayPoint.y);
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onClick(View v) {
        if (hideDashboard) {
            PriletraDashboard.hide();
        } else {
            Point p = Util.getDisplayPoint(activity);
            if (Util.isPortraitMode(activity)) {
                // In portrait the dashboard popup is moved to the display-size coordinates; -1
                // keeps its current width and height.
                dashboardDialog.update(p.x, p.y, -1, -1, true);
            }
        }

        logDialog.showAtLocation(rootView, Gravity.LEFT | Gravity.TOP, 0, 0);
        if (handler != null) {
            handler.post(this);
        } else {
            handler = new Handler();
            handler.post(this);
        }
    }

    public void hide() {
        if (logDialog != null && logDialog.isShowing()) {
            views.logAdapter.clearLog();
            Util.log("Hiding log dialog");
            logDialog.dismiss();
            // Removing queued runs and nulling the handler stop the loop; a read still in flight
            // is discarded because handler no longer equals its poller.
            handler.removeCallbacks(this);
            handler = null;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Consumes long clicks so that nothing else handles them.
        return true;
    }

    @Override
    public void run() {
        Util.log("getting log");
        // Captured so a result can be matched to the session that asked for it; after hide or a
        // reopen, handler differs from it.
        final Handler poller = handler;
        // The log is read off the main thread; its entry is added back on the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread while both logcat commands run.
                final String log = getLog();
                poller.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reschedules itself on the handler until hide() drops it. Each run adds
                        // one entry, and a read that ends after hide() adds none.
                        if (handler == poller) {
                            views.logAdapter.add(log);
                            handler.postDelayed(LogManager.this, LOG_REFRESH_INTERVAL);
                        }
                    }
                });
            }
        }).start();
    }

    private String getLog() {
        String logs;
        try {
            Process process = Runtime.getRuntime().exec(LOG_PARAMS);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            int pid = android.os.Process.myPid();
            String currentLine;
            StringBuilder log = new StringBuilder();
            while ((currentLine = bufferedReader.readLine()) != null) {
                // The pid test is a plain substring match anywhere in the line, alongside the tag.
                if (currentLine != null && currentLine.contains(String.valueOf(pid)) && currentLine.contains(LOG_TAG)) {
                    currentLine = currentLine.replace(LOG_FILTER + pid + LOG_FILTER_END, "");
                    currentLine += "\n";
                    log.append(currentLine);
                }
            }
            bufferedReader.close();
            process.destroy();
            // Clearing the buffer after each read limits the next entry to newer lines; waitFor
            // lets the clear finish before the text is returned.
            Process clear = Runtime.getRuntime().exec(LOG_PARAMS_END);
            clear.waitFor();
            clear.destroy();
            logs = log.toString();
        } catch (Exception ex) {
            // A failure becomes an entry holding this message, and the polling carries on.
            logs = "Occured some problem while reading log: " + ex.toString();
        }
        return logs;
    }

    /**
     * Wires the list and its three buttons inside the inflated log layout; it is built in the
     * constructor before init.
     */
    class Views implements View.OnClickListener {
        RecyclerView recyclerView;
        LogAdapter logAdapter;
        Button showMore, scrollToEnd, clear;

        public Views() {
            recyclerView = (RecyclerView) log.findViewById(R.id.recyclerView);
            LinearLayoutManager linearLayoutManager = new CustomRecyclerLayout(activity);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            logAdapter = new LogAdapter();
            recyclerView.setAdapter(logAdapter);

            showMore = (Button) log.findViewById(R.id.showMore);
            showMore.setOnClickListener(this);
            scrollToEnd = (Button) log.findViewById(R.id.scrollToEnd);
            scrollToEnd.setOnClickListener(this);
            clear = (Button) log.findViewById(R.id.clear);
            clear.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.showMore) {
                // Entries after the 19th are added without notifying the view, and this refresh
                // shows them.
                logAdapter.notifyDataSetChanged();
            } else if (id == R.id.scrollToEnd) {
                recyclerView.scrollToPosition(logAdapter.getItemCount() - 1);
            } else {
                // Any other button, here clear, empties the list.
                logAdapter.clearLog();
            }
        }
    }

    /**
     * Holds one string per read, each being the whole filtered batch from that read.
     */
    class LogAdapter extends RecyclerView.Adapter<LogAdapter.ViewHolder> {
        List<String> logData;

        public LogAdapter() {
            logData = new ArrayList<>();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.log_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String log = logData.get(position);
            holder.textView.setText(log);
        }

        @Override
        public int getItemCount() {
            return logData.size();
        }

        public void add(String logText) {
            logData.add(logText);
            // The first 19 entries are announced one by one, entries 20 to 200 wait for showMore,
            // and the 201st add empties this same adapter through views.logAdapter, leaving size
            // 0.
            if (logData.size() < 20) {
                notifyItemInserted(logData.size() - 1);
            } else if (logData.size() > 200) {
                //clear the dataset once it grows too large
                views.logAdapter.clearLog();
            }
            Util.log("data size: " + logData.size());
        }

        public void clearLog() {
            logData.clear();
            notifyDataSetChanged();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            public ViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.text);
            }
        }
    }
}
