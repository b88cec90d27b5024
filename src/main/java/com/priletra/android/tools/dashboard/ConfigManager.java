/*
 * Drives a settings dialog where the user either types a configuration URL, with an http or https
 * prefix chosen in a spinner, or picks one from a list built from AppConfig.getOtherConfigs. Text
 * and spinner listeners set two change flags. Pressing done builds newCfgUrl from whichever
 * changed, disables the controls and starts CfgUrlTester, which reads newCfgUrl back and calls
 * postCheck. A passing URL is saved, the app state reset and the app restarted through
 * DashboardCallback; a failing one shows the error view.
 */
package com.priletra.android.tools.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.priletra.android.tools.AppConfig;
import com.priletra.android.tools.R;
import com.priletra.android.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class ConfigManager implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private Activity activity;
    private Dialog configDialog;
    private DashboardCallback callback;
    private Views views;
    /**
     * Set by the listeners and read by onClick; a typed URL takes priority over a picked entry.
     */
    private boolean isUrlChanged, isOtherConfigsChanged;
    /**
     * Position of the blank entry, which counts as no choice; it is reset to 0 each time the list
     * is rebuilt.
     */
    private int currentOtherConfigIndex;
    /**
     * Shared with CfgUrlTester, which reads it on a worker thread after checkUrl sets it.
     */
    private String newCfgUrl = "";

    ConfigManager(Activity activity, DashboardCallback callback) {
        this.activity = activity;
        this.callback = callback;
        // The dialog must exist before Views is built, because Views looks up its widgets inside
        // it.
        configDialog = Util.create(activity, true, true, true, R.layout.config_manager);
        //set initial values
        views = new Views();
    }

    public String getNewCfgUrl() {
        return newCfgUrl;
    }

    /**
     * Called from CfgUrlTester.onPostExecute, so it runs on the main thread; it undoes the
     * disabling done in checkUrl.
     */
    public void postCheck(boolean result) {
        views.progressBar.setVisibility(View.GONE);
        views.enable(true);
        if (result) {
            configDialog.dismiss();
            Util.add(activity, "appConfigUrlPrefs", newCfgUrl);
            //reset the application state
            ResetManager.reset(activity);
            //restart the application
            callback.restartApp();
        } else {
            // The error stays visible until the URL text is edited or a spinner reports a
            // selection.
            views.error(true);
        }
    }

    @Override
    public void onClick(View v) {
        // With both flags false, done does nothing.
        if (v.getId() == R.id.done) {
            if (isUrlChanged) {
                changeCfgUrl();
            } else if (isOtherConfigsChanged) {
                changeOtherConfigs();
            }
        } else {
            //we clicked on config button need to show config dialog
            if (configDialog != null) {
                configDialog.show();
                // Adapters are rebuilt on every open, so the list reflects the current other
                // configs and its selection returns to the blank entry.
                setValues();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        views.error(false);
        //we call this method every time when we need to update spinner value, so we need to compare positions
        if (parent != null) {
            // Both spinners report here, so any protocol pick also clears isOtherConfigsChanged.
            // Example: picking the entry at position 2 sets the flag, and going back to position 0
            // clears it. When the URL field is empty, isUrlChanged is dropped so that done uses
            // the picked entry instead of an empty typed URL.
            if (parent.getId() == R.id.otherConfigs && position != currentOtherConfigIndex) {
                isOtherConfigsChanged = true;
                if (getString(views.url) == null) {
                    isUrlChanged = false;
                }
            } else {
                isOtherConfigsChanged = false;
            }

            //change text color
            View v = parent.getChildAt(0);
            if (v != null) {
                try {
                    TextView childAt = (TextView) v;
                    int color = Util.getColorFromRes(activity, android.R.color.white);
                    childAt.setTextColor(color);
                } catch (ClassCastException ignored) {
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        views.error(false);
    }

    /**
     * Returns null for a missing field or for empty text, so callers test a single value.
     */
    private String getString(EditText editText) {
        if (editText == null) {
            return null;
        }
        String text = editText.getText().toString();
        if (text == null || "".equals(text)) {
            return null;
        }
        return text;
    }

    //CHECKING EVENT
    private void changeCfgUrl() {
        TextView textView = (TextView) views.httpType.getSelectedView();
        String httpType = textView.getText().toString();
        if ("http".equals(httpType)) {
            newCfgUrl = "http://";
        } else {
            newCfgUrl = "https://";
        }

        String url = getString(views.url);
        if (url == null) {
            // An empty field only logs; no check starts and the controls stay enabled.
            Util.log("please provide correct url");
        } else {
            newCfgUrl += url;
            checkUrl();
        }
    }

    private void changeOtherConfigs() {
        // The shown entry is used as the whole URL, with no prefix added.
        TextView textView = (TextView) views.otherConfigs.getSelectedView();
        newCfgUrl = textView.getText().toString();
        checkUrl();
    }

    private void checkUrl() {
        // The controls stay disabled until postCheck re-enables them.
        views.enable(false);
        views.progressBar.setVisibility(View.VISIBLE);
        CfgUrlTester.check(this, activity);
    }

    //INIT
    private void initHttpType(String[] httpType) {
        if (views.httpType != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, httpType);
            adapter.setDropDownViewResource(R.layout.servers);
            views.httpType.setAdapter(adapter);
            views.httpType.setOnItemSelectedListener(this);
        }
    }

    private void initOtherConfigs() {
        if (views.otherConfigs != null) {
            List<String> tmp = new ArrayList<>();
            // The blank first entry lets the spinner start with no config chosen, matching
            // currentOtherConfigIndex 0.
            tmp.add("");
            tmp.addAll(AppConfig.getOtherConfigs());

            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, tmp);
            adapter.setDropDownViewResource(R.layout.servers);
            views.otherConfigs.setAdapter(adapter);
            currentOtherConfigIndex = 0;
            views.otherConfigs.setOnItemSelectedListener(this);
        }
    }

    private void setValues() {
        initHttpType(new String[]{"http", "https"});
        initOtherConfigs();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Util.clearDialog(configDialog);
        activity = null;
        callback = null;
        views = null;
        newCfgUrl = null;
    }

    class Views {
        View error;
        Spinner httpType, otherConfigs;
        EditText url;
        View done, progressBar;

        /**
         * Looks up every widget in configDialog and wires the URL watcher and the done button to
         * the outer manager.
         */
        public Views() {
            error = configDialog.findViewById(R.id.error);
            httpType = (Spinner) configDialog.findViewById(R.id.httpType);
            url = (EditText) configDialog.findViewById(R.id.url);
            url.addTextChangedListener(new ConnectionsTextWatcher());
            otherConfigs = (Spinner) configDialog.findViewById(R.id.otherConfigs);
            done = configDialog.findViewById(R.id.done);
            done.setOnClickListener(ConfigManager.this);
            progressBar = configDialog.findViewById(R.id.progressBar);
        }

        public void enable(boolean enabled) {
            httpType.setEnabled(enabled);
            url.setEnabled(enabled);
            otherConfigs.setEnabled(enabled);
            done.setEnabled(enabled);
        }

        public void error(boolean show) {
            if (show) {
                error.setVisibility(View.VISIBLE);
            } else {
                error.setVisibility(View.GONE);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            error = null;
            httpType = null;
            url = null;
            otherConfigs = null;
            done = null;
            progressBar = null;
        }

        class ConnectionsTextWatcher implements TextWatcher {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            /**
             * Any edit, even one that empties the field, marks the URL as changed and hides the
             * error.
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                views.error(false);
                isUrlChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        }
    }
}
