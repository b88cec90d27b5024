/*
 * Loads the app's JSON configuration from a URL into one static instance and exposes it through
 * static getters that return 0, false or null until parse has run. parse fetches the first config
 * and reads version, debug flag and middleware URL from it. When configOrigin is "mw", it
 * refetches from the middleware URL and reads the remaining fields from that response if it
 * loaded. Each named appParams entry becomes an AppParams, one is made current using a name saved
 * in preferences, and the middleware is then asked for server time. Choices persisted through
 * Util, such as the selected entry and low latency mode, feed back into decoder settings on the
 * next parse.
 */
package com.priletra.android.tools;

import android.app.Activity;

import com.priletra.android.player.DecoderParams;
import com.priletra.android.player.PriletraDecoder;
import com.priletra.android.tools.dashboard.PriletraDashboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    
    /**
     * Single shared instance. Each parse call replaces it wholesale, so values from a previous
     * parse do not carry over.
     */
    private static AppConfig appConfig = null;

    /**
     * Static and outside the instance: initUrl sets it during parse, and getUrl returns it even
     * when no instance exists.
     */
    private static String url = null;
    
    private int version = 0;
    
    private boolean debug = false;
    private boolean isMiddleware = false;
    
    private String middlewareUrl = null;
    
    /**
     * Context used to read and write preferences through Util. parse sets it before any step that
     * touches preferences.
     */
    private Activity activity;
    
    private String shareUrl = null;
    private String searchUrl = null;
    private String debugUrl = null;
    
    /**
     * Maps entry name to parsed params. It holds only entries that had a decoderParams object, so
     * it can be smaller than appParamNames.
     */
    private Map<String,AppParams> appParams = new HashMap<String,AppParams>();
    
    /**
     * Selected entry, which may stay null when the saved name is not in the map. currentTimeShift
     * mirrors its TimeShift so the getTimeShift methods can read it directly.
     */
    private AppParams currentAppParams = null;
    private AppParams.TimeShift currentTimeShift = null;
    
    /**
     * Names in config order, including entries skipped for lacking decoder params and repeats when
     * a name occurs twice. The first name is the default current entry.
     */
    private List<String> appParamNames = new ArrayList<String>();
    private List<String> otherConfigs = new ArrayList<String>();
    
    /**
     * Value of configOrigin that makes parse reload the config from middlewareUrl.
     */
    public static final String MIDDLEWARE = "mw";
    
    private PriletraDashboard priletraDashboard = null;
    
    /**
     * JSON field names and preference keys. url and decoderParams are also used as preference
     * keys, and the decoderParams key holds the name of the selected entry rather than decoder
     * settings.
     */
    public interface KEY {
        String url = "appConfigUrlPrefs";
        String debug = "debug";
        String middlewareUrl = "middlewareUrl";
        String version = "version";
        String shareUrl = "shareUrl";
        String searchUrl = "searchUrl";
        String debugUrl = "debugUrl";
        String appParams = "appParams";
        String otherConfigs = "otherConfigs";
        String name = "name";
        String decoderParams = "decoderParams";
        String configOrigin = "configOrigin";
        
    }
    
    private AppConfig() {}

    /**
     * Ignored before parse has created the instance, and the reference is lost when a later parse
     * replaces it.
     */
    public static void setPriletraDashboard(final PriletraDashboard dashboard) {
        if(appConfig != null && dashboard != null) {
            appConfig.priletraDashboard = dashboard;
        }
    }
    
    /**
     * Each of the four time-shift getters returns milliseconds, which AppParams converts from
     * hours. They return 0 without an instance or when the current entry has no shift block.
     */
    public static long getTimeShiftMW() {
        return appConfig == null || appConfig.currentTimeShift == null ? 0 : appConfig.currentTimeShift.getMw();
    }
    
    public static long getTimeShiftMS() {
        return appConfig == null || appConfig.currentTimeShift == null ? 0 : appConfig.currentTimeShift.getMs();
    }

    public static long getTimeShiftPIX() {
        return appConfig == null || appConfig.currentTimeShift == null ? 0 : appConfig.currentTimeShift.getPix();
    }

    public static long getTimeShiftEPG() {
        return appConfig == null || appConfig.currentTimeShift == null ? 0 : appConfig.currentTimeShift.getEpg();
    }
 
    /**
     * @return Returns the version.
     */
    public static int getCfgVersion() {
        return appConfig == null ? 0 : appConfig.version;
    }

    /**
     * @return Returns the currentAppParams.
     */
    public static AppParams getCurrentAppParams() {
        return appConfig == null ? null : appConfig.currentAppParams;
    }

    /**
     * @param currentAppParams The currentAppParams to set.
     */
    public static void setCurrentAppParams(final AppParams currentAppParams) {
        // Also persists the entry name, so the next parse selects this entry and applies
        // preference overrides to its decoder params. A null argument leaves everything unchanged.
        if (appConfig != null && currentAppParams != null) {
            appConfig.currentAppParams = currentAppParams;
            appConfig.currentTimeShift = currentAppParams.getTimeShift();
            Util.add(appConfig.activity,AppConfig.KEY.decoderParams, currentAppParams.getName());
        }
    }

    /**
     * @return Returns the debug.
     */
    public static boolean isDebugMode() {
        return appConfig != null && appConfig.debug;
    }

    public static void disableDebugMode() {
        if (appConfig != null) {
            appConfig.debug = false;
        }
    }
    
    /**
     * @return Returns the isMiddleware.
     */
    public static boolean isMiddleware() {
        return appConfig != null && appConfig.isMiddleware;
    }

    /**
     * @return Returns the middlewareUrl.
     */
    public static String getMiddlewareUrl() {
        return appConfig == null ? null : appConfig.middlewareUrl;
    }

    /**
     * @return the shareUrl
     */
    public static String getShareUrl() {
        return appConfig == null ? null : appConfig.shareUrl;
    }

    /**
     * @return the searchUrl
     */
    public static String getSearchUrl() {
        return appConfig == null ? null : appConfig.searchUrl;
    }

    /**
     * @return the debugUrl
     */
    public static String getDebugUrl() {
        return appConfig == null ? null : appConfig.debugUrl;
    }

    /**
     * @return the appParamNames
     */
    public static List<String> getAppParamNames() {
        // Returns the instance's own list, so changes made by a caller affect the config.
        return appConfig == null ? null : appConfig.appParamNames;
    }
    
    /**
     * @return appParams count
     */
    public static int getAppParamsCount() {
        return appConfig == null ? 0 : appConfig.appParamNames.size();
    }

    /**
     * Returns AppParams for name provided in arguments
     * 
     * @param name
     * 
     * @return AppParams or null in case of invalid name or if config is not created
     */
    public static AppParams getAppParams(final String name) {
        // A name listed by getAppParamNames can still give null here if its entry had no decoder
        // params.
        return appConfig == null || name == null ? null : appConfig.appParams.get(name);
    }
    
    /**
     * @return otherConfig count
     */
    public static int getOtherConfigCount() {
        return appConfig == null ? 0 : appConfig.otherConfigs.size();
    }
    
    /**
     * @return the otherConfigs
     */
    public static List<String> getOtherConfigs() {
        return appConfig == null ? null : appConfig.otherConfigs;
    }

    /**
     * @return the url
     */
    public static String getUrl() {
        return url;
    }
    
    public static boolean isPixEnabled() {
        return appConfig != null && appConfig.currentAppParams != null && appConfig.currentAppParams.isPixEnabled();
    }
    
    public static int getNetworkThreshold() {
        return appConfig == null || appConfig.currentAppParams == null ? 0
                : appConfig.currentAppParams.getNetworkThreshold();
    }
    
    public static void updateLowLatencyMode(final boolean status) {
        if(appConfig != null && appConfig.currentAppParams != null) {
            DecoderParams dp = appConfig.currentAppParams.getDecoderParams();
            // Acts only when the value actually changes. The new mode goes into the current
            // DecoderParams and is saved under lowLatencyMode, which rewriteJsonFromPrefs reads
            // back for the saved entry on the next parse. The dashboard is notified only in debug
            // mode and only if one was set.
            if(dp != null && dp.isLowLatencyMode() != status) {
                //saving low latency mode to preferences to use it during startup
                dp.setLowLatencyMode(status);
                Util.add(appConfig.activity, "lowLatencyMode", status);
                if (isDebugMode() && appConfig.priletraDashboard != null) {
                    appConfig.priletraDashboard.updateLowLatencyMode(status);
                }
            }
        }
    }

    /**
     * Returns nothing. It turns debug on only when userName exactly matches, case-sensitively, a
     * string in conf's debugUsers array, and it never turns debug off. Any JSON error is logged
     * and leaves debug unchanged.
     */
    public static void isUserDebuggable(final JSONObject conf, final String userName) {
        if(conf != null && userName != null && appConfig != null && conf.has("debugUsers")) {
            try{
                JSONArray users = conf.getJSONArray("debugUsers");
                if(users!=null) {
                    int totalUsers = users.length();

                    for (int i=0;i<totalUsers;i++) {
                        String u = users.getString(i);
                        if (u != null && userName.equals(u)) {
                            appConfig.debug = true;
                            break;
                        }
                    }
                }
            }catch(Exception e) {
                Util.log("Some problem while trying to parse debug users: "+e.toString());
            }
        }
    }
    
    /**
     * Must run before the getters report real values. It creates a fresh instance first, so a
     * failed fetch leaves an instance with defaults rather than the previous config.
     */
    public static void parse(Activity activity, String cfgUrl) {
        Util.log("Trying to load config: "+cfgUrl);
        
        appConfig = new AppConfig();
        appConfig.activity = activity;

        initUrl(cfgUrl);
        JSONObject json = getJSONObject(url);
        
        if (json != null) {
            // Version, debug flag and middleware URL always come from the first config, even when
            // the rest is read from the middleware response.
            parseVersion(json);
            parseDebugMode(json);
            parseMiddlewareUrl(json);

            // parseConfigOrigin also stores isMiddleware. When the middleware fetch fails, the
            // remaining fields are read from the first config instead.
            if(parseConfigOrigin(json)) {
                Util.log("ConfigOrigin is mw, trying to load cfg from middleware: "+appConfig.middlewareUrl);
                JSONObject tmp = getJSONObject(appConfig.middlewareUrl);
                if(tmp == null) {
                    Util.log("There is some problem with middleware config, please check! continuing from first cfg");
                } else {
                    json = tmp;
                }
            }
            
            // Order matters: continueParse ends with parseAppParams, which needs middlewareUrl
            // already set in order to load server time.
            continueParse(json);
            parseOtherConfigs(json);
        } 
    }

    /**
     * A URL saved in preferences under KEY.url overrides the one passed to parse. The parameter
     * shadows the static field, which is why the assignments are qualified with the class name.
     */
    private static void initUrl(String url) {
        String tmp = Util.get(appConfig.activity, AppConfig.KEY.url, null);
        if(tmp == null) {
            AppConfig.url = url;
        } else {
            AppConfig.url = tmp;
        }
    }
    
    /**
     * Returns null for a null URL, a null response, invalid JSON or any other exception, and logs
     * each case. Callers treat null as not loaded.
     */
    private static JSONObject getJSONObject(String url) {
        JSONObject json = null;
        if(url != null) {
            try {
                final String jsonStr = Net.GetStringFromUrl(url, null);
                if (jsonStr == null) {
                    Util.log("can not read config from: " + url);
                } else {
                    json = new JSONObject(jsonStr);
                }
            } catch (JSONException e) {
                Util.log("Something is wrong with cfg file: " + url);
            } catch (Exception e) {
                Util.log("Something went wrong when retreiving cfg: " + url);
            }
        }
        return json;
    }

    private static void parseVersion(JSONObject json) {
        // A version value that is not an int is logged and leaves the default 0.
        if(json.has(KEY.version)) {
            try {
                appConfig.version = json.getInt(KEY.version);
            } catch (JSONException e) {
                Util.log("Config does not have version");
            }
        }
    }
    
    private static void parseDebugMode(JSONObject json) {
        if(json.has(KEY.debug)) {
            try {
                appConfig.debug = json.getBoolean(KEY.debug);
            } catch (JSONException e) {
                Util.log("Config does not have debug information");
            }
        }
    }
    
    private static void parseMiddlewareUrl(JSONObject json) {
        if(json.has(KEY.middlewareUrl)) {
            try {
                appConfig.middlewareUrl = json.getString(KEY.middlewareUrl);
            } catch (JSONException e) {
                Util.log("Config does not have middlewareUrl stoping working");
            }
        }
    }
    
    private static void loadServerTime() {
        // Relies on currentTimeShift already being set, because the mw shift is subtracted from
        // the server time. A failure before Time.setServerTime is only logged and leaves Time
        // unchanged.
        if(appConfig != null && appConfig.middlewareUrl != null) {
            try {
                Util.log("mw url: "+appConfig.middlewareUrl);
                JSONObject response = new JSONObject(Net.GetStringFromUrl(appConfig.middlewareUrl, null));
                JSONObject data = response.getJSONObject("data");
                long time = data.getLong("time");
                Util.log("serverTime: "+time);
                Util.log("TimeShift: " + getTimeShiftMW());
                // Example: server time 10,000,000 with an mw shift of one hour (3,600,000) gives
                // 6,400,000. With a device clock of 6,000,000, the stored difference is 400,000.
                time = time - getTimeShiftMW();
                Util.log("serverTime after shift: "+time);
                Util.log("application time   utc: "+System.currentTimeMillis());
                Time.setServerTime(time);//set server time
                time = time - System.currentTimeMillis();
                Time.setServerTimeDiff(time);//set time diff
                Util.log("Server and app time Diff: "+time);
            } catch (JSONException e) {
                Util.log("can not retriev server time froom middlewareUrl: " + appConfig.middlewareUrl);
            } catch (Exception e) {
                Util.log("Something went wrong when retreiving server time: "+e.toString());
            }
        }
    }
    
    /**
     * Returns true only for the exact string "mw". A missing or non-string value gives false and
     * leaves isMiddleware false.
     */
    private static boolean parseConfigOrigin(JSONObject json) {
        if(json.has(KEY.configOrigin)) {
            try {
                String origin = json.getString(KEY.configOrigin);
                appConfig.isMiddleware = AppConfig.MIDDLEWARE.equals(origin);
                return appConfig.isMiddleware;
            } catch (JSONException e) {
                Util.log("Config does not have configOrigin information");
            }
        }
        return false;
    }
    
    private static void continueParse(JSONObject json) {
        parseShareUrl(json);
        parseSearchUrl(json);
        parseDebugUrl(json);
        parseAppParams(json);
    }
    
    private static void parseShareUrl(JSONObject json) {
        if(json.has(KEY.shareUrl)) {
            try {
                appConfig.shareUrl = json.getString(KEY.shareUrl);
            } catch (JSONException e) {
                Util.log("Something is wrong with shareUrl");
            }
        }        
    }
    
    private static void parseSearchUrl(JSONObject json) {
        if(json.has(KEY.searchUrl)) {
            try {
                appConfig.searchUrl = json.getString(KEY.searchUrl);
            } catch (JSONException e) {
                Util.log("Something is wrong with searchUrl");
            }
        }        
    }
    
    private static void parseDebugUrl(JSONObject json) {
        if(json.has(KEY.debugUrl)) {
            try {
                appConfig.debugUrl = json.getString(KEY.debugUrl);
            } catch (JSONException e) {
                Util.log("Something is wrong with debugUrl");
            }
        }        
    }
    
    private static void parseAppParams(JSONObject jsonObject) {
        JSONArray jsonArray = null;
        // A missing or empty appParams array leaves no entries and no current params, and server
        // time is not loaded.
        if (jsonObject.has(KEY.appParams)) {
            try {
                jsonArray = jsonObject.getJSONArray(KEY.appParams);
            } catch (JSONException e) {
                Util.log("Config does not have app params can not work");
            }
        }
        if (jsonArray == null || jsonArray.length() == 0) {
            Util.log("Config has empty app params can not work");
        } else {
            JSONObject json = null;
            JSONObject decoderParams = null;
            String name = null;

            // Name of the entry last selected, stored by setCurrentAppParams. It decides both
            // which entry receives preference overrides and which one becomes current.
            String savedServerName = Util.get(appConfig.activity, KEY.decoderParams,
                    null);
            int array_size = jsonArray.length();
            for (int i = 0; i < array_size; i++) {
                try {
                    json = jsonArray.optJSONObject(i);
                    if (json == null) {
                        Util.log("Skipping" + (i + 1) + "appParam, because this is null.");
                    } else {
                        if (json.has(KEY.name)) {
                            name = json.getString(KEY.name);
                            // The name is recorded before decoder params are checked, so entries
                            // without them still appear in the name list but not in the map.
                            appConfig.appParamNames.add(name);
                            decoderParams = getDecoderParams(json, name);
                            if (decoderParams != null) {
                                // Preference overrides are written into the JSON before AppParams
                                // is built, so DecoderParams sees the saved values instead of the
                                // config's values.
                                if (name.equals(savedServerName)) {
                                    rewriteJsonFromPrefs(decoderParams);
                                }
                                // A repeated name replaces the earlier map entry.
                                appConfig.appParams.put(name, new AppParams(name, decoderParams, json));
                            }
                        } else {
                            Util.log("Skipping" + (i + 1)
                                    + "appParam, name does not exists");
                        }
                    }
                } catch (JSONException e) {
                    Util.log("Skipping" + (i + 1)
                            + "appParam, Something is worng with this appParam");
                }
            }

            // Example: names [A, B] with nothing saved picks A. A saved name C that is not in the
            // config gives null current params and zero time shifts, and server time is then
            // loaded without a shift.
            if (appConfig.appParamNames.size() != 0) {
                if (savedServerName == null) {
                    savedServerName = appConfig.appParamNames.get(0);
                }
                appConfig.currentAppParams = appConfig.appParams.get(savedServerName);
                // the saved name may be missing from the config or have no decoder params
                appConfig.currentTimeShift = appConfig.currentAppParams == null ? null
                        : appConfig.currentAppParams.getTimeShift();
                loadServerTime();
            }
        }
    }

    private static JSONObject getDecoderParams(JSONObject json, String name) {
        JSONObject params = null;
        if (json.has(KEY.decoderParams)) {
            try {
                params = json.getJSONObject(KEY.decoderParams);
            } catch (JSONException e) {
                Util.log("Something went wrong when retreiving "
                                + KEY.decoderParams);
            }
        } else {
            Util.log("Decoder param doesn not exists for "+name+" appParam");
        }
        return params;
    }
    
    /**
     * Overrides decoder settings from preferences. maxBitrate is written only when a non-negative
     * value was saved. lowLatencyMode (default false) and multiPipeMode (default true) are always
     * written, replacing the config's values. Every JSON error here is silently ignored.
     */
    private static void rewriteJsonFromPrefs(JSONObject json) {
        Activity context = appConfig.activity;
        
        int maxBitRate = Util.get(context, "maxBitrate", -1);
        if (maxBitRate > -1) {
            try {
                json.put("maxBitrate", maxBitRate);
            } catch (JSONException e) {}
        }
        boolean lowLatencyMode = Util.get(context, "lowLatencyMode", false);
        try {
            json.put("lowLatencyMode", lowLatencyMode);
        } catch (JSONException e) {}
        boolean multiPipeMode = Util.get(context, "multiPipeMode", true);
        try {
            json.put("multiPipeMode", multiPipeMode);
        } catch (JSONException e) {}
        int aquaIpCount = Util.get(context, "aquaIps", -1);
        // The saved connection count is clamped to PriletraDecoder's
        // MIN_CONNECTIONS..MAX_CONNECTIONS. The config's aquaIps array is then trimmed from the
        // end or padded by repeating its last entry. Example: [a, b] with a clamped count of 4
        // becomes [a, b, b, b], and with 1 it becomes [a]. An empty array cannot be padded,
        // because get(-1) throws and the exception is swallowed.
        if (aquaIpCount >= 0 && json.has("aquaIps")) {
            aquaIpCount = Math.min(Math.max(PriletraDecoder.MIN_CONNECTIONS, aquaIpCount), PriletraDecoder.MAX_CONNECTIONS);
            try {
                JSONArray ips = json.getJSONArray("aquaIps");
                if (aquaIpCount != ips.length()) {
                    if (aquaIpCount < ips.length()) {
                        while (ips.length() > aquaIpCount) {
                            ips.remove(ips.length() - 1);
                        }
                    } else {
                        int rest = aquaIpCount - ips.length();
                        for (int i = 0; i < rest; i++) {
                            ips.put(ips.get(ips.length() - 1));
                        }
                    }
                }
            } catch (JSONException e) {}
        }
    }

    private static void parseOtherConfigs(JSONObject json) {
        if(json.has(KEY.otherConfigs)) {
            try {
                JSONArray otherConfs = json.getJSONArray(KEY.otherConfigs);
                if(otherConfs != null) {
                    for(int i = 0; i < otherConfs.length(); i++) {
                        try {
                            // Entries that are not strings, such as numbers, objects or JSON null,
                            // fail the cast and are skipped silently.
                            appConfig.otherConfigs.add((String)otherConfs.get(i));
                        } catch(ClassCastException cce) {}
                    }
                }
            } catch (JSONException e) {
                Util.log("There is some problem with otherConfigs skipping");
            }
        }
    }

    /**
     * Summary used by both toString forms. Version, debugUrl and the time shifts are not included.
     */
    private String getMainConfigStr() {
        String str = "AppConfig:\n";
        String separator = "------------------------\n";

        str += separator;
        str += "| debug: " + debug + "\n";
        str += "| middlewareUrl: " + middlewareUrl + "\n";
        str += "| shareUrl: " + shareUrl + "\n";
        str += "| searchUrl: " + searchUrl + "\n";
        str += separator;
        
        return str;
    }
    
    private String getOtherConfigsStr() {
        String str = "";
        
        if(otherConfigs != null && otherConfigs.size() != 0) {
            str = "Other Config urls: " +otherConfigs.size() + "\n";
            for(String u: otherConfigs) {
                str += u + "\n";
            }
        }
        
        return str;
    }

    @Override
    public String toString(){
        String str = getMainConfigStr();
        if(appParamNames == null) {
            str += "AppParams count: null\n";
        } else {
            str += "AppParams count: " + appParamNames.size() + "\n";

            for(String name: appParamNames) {
                // A listed name with no map entry appends the text null.
                str += appParams.get(name);
            }
        }
        
        str += getOtherConfigsStr();

        return str;
    }
    
    public static String log() {
        return appConfig == null ? null : appConfig.toString();
    }
    
    public static String log(boolean isNeedDecoderParams) {
        return appConfig == null ? null : appConfig.toString(isNeedDecoderParams);
    }
    
    /**
     * With true, only the current entry is printed instead of every entry. With false, it falls
     * back to toString().
     */
    public String toString(boolean isNeedDecoderParams) {
        String result = "";

        if(isNeedDecoderParams) {
            String str = getMainConfigStr();
            str += currentAppParams;
            str += getOtherConfigsStr();
            result = str;
        } else {
            result = toString();
        }
        
        return result;
    }
}
