/*
 * Robolectric tests of AppConfig.parse. Config documents come from a local stub middleware server
 * or from files in a temporary folder, and the default shared preferences supply saved overrides.
 * Each test starts the server and a fresh activity, then stops the server afterwards. The tests
 * cover saved overrides of a served config, shortening the connection list, skipping malformed
 * entries, the middleware origin and its fallback, a saved URL taking precedence, defaults after a
 * failed read, and which users turn on debug mode.
 */
package com.priletra.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.priletra.android.player.DecoderParams;
import com.priletra.stubs.MiddlewareServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private MiddlewareServer server;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // Port 0 makes the server take a free port, so the tests get every URL from the server
        // object.
        server = new MiddlewareServer(Paths.get(MiddlewareServer.DEFAULT_DATA)).start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private SharedPreferences.Editor saved() {
        // Each edit is committed before parse so that parse reads the saved values.
        return PreferenceManager.getDefaultSharedPreferences(activity).edit();
    }

    /** A config document in a local file, as a file: URL. */
    private String file(String json) throws Exception {
        File f = dir.newFile();
        // Single quotes become double quotes so the tests can write JSON literals without
        // escaping. Any single quote inside a value is converted too.
        Files.write(f.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return f.toURI().toString();
    }

    @Test
    public void parsesServedConfigWithSavedOverrides() {
        // The saved name selects the "Reserve" entry, and the other keys override its bitrate,
        // modes and connection count.
        saved().putString(AppConfig.KEY.decoderParams, "Reserve").putInt("maxBitrate", 1500)
                .putBoolean("lowLatencyMode", true).putBoolean("multiPipeMode", false).putInt("aquaIps", 4).commit();
        // A difference of 99,000,000 ms (about 27.5 h) lets the last assertion show that parse
        // replaced it with a value under one hour.
        Time.setServerTimeDiff(99_000_000L);

        AppConfig.parse(activity, server.configUrl());

        assertEquals(server.middlewareUrl(), AppConfig.getMiddlewareUrl());
        assertEquals(Arrays.asList("Main", "Reserve"), AppConfig.getAppParamNames());
        assertEquals("Reserve", AppConfig.getCurrentAppParams().getName());
        DecoderParams dp = AppConfig.getCurrentAppParams().getDecoderParams();
        assertEquals(1500, dp.getMaxBitrate());
        assertTrue(dp.isLowLatencyMode());
        assertFalse(dp.isMultiPipeMode());
        // With a saved count of 4, the list holds four addresses, the last one repeated to fill
        // the count.
        assertEquals(Arrays.asList("127.0.0.5", "127.0.0.6", "127.0.0.6", "127.0.0.6"), dp.getAquaIps());
        // The "Main" entry keeps its served bitrate, since the overrides go only to the chosen
        // entry.
        assertEquals(4096, AppConfig.getAppParams("Main").getDecoderParams().getMaxBitrate());
        assertEquals(1, AppConfig.getOtherConfigCount());
        assertTrue("server time from the middleware", Math.abs(Time.getServerTimeDiff()) < 3_600_000L);
    }

    @Test
    public void savedConnectionCountBelowTheConfigsDropsTheTail() throws Exception {
        String cfg = file("{'appParams':[{'name':'S','decoderParams':"
                + "{'aquaIps':['127.0.0.2','127.0.0.3','127.0.0.4','127.0.0.5']}}]}");
        // A saved count of 2 against four configured addresses keeps only the first two.
        saved().putString(AppConfig.KEY.decoderParams, "S").putInt("aquaIps", 2).commit();

        AppConfig.parse(activity, cfg);

        DecoderParams dp = AppConfig.getCurrentAppParams().getDecoderParams();
        assertEquals(2, dp.getAquaIpsCount());
        assertEquals(Arrays.asList("127.0.0.2", "127.0.0.3"), dp.getAquaIps());
    }

    @Test
    public void oddEntriesAreSkippedLoggedAndTheChosenEntryBringsItsShift() throws Exception {
        // The saved name matches no entry.
        saved().putString(AppConfig.KEY.decoderParams, "Gone").commit();
        // The null and the number are skipped. C is kept even though it has neither a shift nor
        // decoder parameters.
        AppConfig.parse(activity, file("{'appParams':[null,5,{'name':'A','shift':{'ms':1},'decoderParams':{}},"
                + "{'name':'B','shift':{'ms':2},'decoderParams':{}},{'name':'C'}]}"));
        assertEquals(Arrays.asList("A", "B", "C"), AppConfig.getAppParamNames());
        assertTrue(AppConfig.log().contains("AppParams: B"));
        assertTrue(AppConfig.log(true).startsWith("AppConfig:"));

        AppConfig.setCurrentAppParams(AppConfig.getAppParams("B"));
        // A shift of 2 gives 7,200,000 ms, which is 2 h at 3,600,000 ms per unit.
        assertEquals(7_200_000L, AppConfig.getTimeShiftMS());
    }

    @Test
    public void middlewareOriginTakesTheMiddlewareDocumentUnlessItFails() throws Exception {
        String local = "'version':9,'configOrigin':'mw','appParams':[{'name':'Local','decoderParams':{}}]";
        // With the "mw" origin, the entries come from the served document, while the version, 9,
        // still comes from the local file.
        AppConfig.parse(activity, file("{" + local + ",'middlewareUrl':'" + server.configUrl() + "'}"));
        assertTrue(AppConfig.isMiddleware());
        assertEquals(9, AppConfig.getCfgVersion());
        assertEquals(Arrays.asList("Main", "Reserve"), AppConfig.getAppParamNames());
        assertEquals("Main", AppConfig.getCurrentAppParams().getName());

        // The middleware document cannot be read here, so the local entries remain and the local
        // entry becomes the current one.
        AppConfig.parse(activity, file("{" + local + ",'middlewareUrl':'" + server.baseUrl() + "/conf/none.cfg'}"));
        assertEquals(Arrays.asList("Local"), AppConfig.getAppParamNames());
        assertEquals("Local", AppConfig.getCurrentAppParams().getName());
    }

    @Test
    public void savedUrlWinsAndUnreadableConfigLeavesDefaults() throws Exception {
        // The saved URL replaces the one passed to parse, so version 2 and the "Reserve" entry
        // come from app-1.cfg.
        saved().putString(AppConfig.KEY.url, server.baseUrl() + "/conf/app-1.cfg").commit();
        AppConfig.parse(activity, server.configUrl());
        assertEquals(2, AppConfig.getCfgVersion());
        assertEquals("Reserve", AppConfig.getCurrentAppParams().getName());

        saved().remove(AppConfig.KEY.url).commit();
        // Nothing can be read, so the URL, the current entry, the count and the version stay empty
        // or zero.
        AppConfig.parse(activity, server.baseUrl() + "/conf/none.cfg");
        assertNull(AppConfig.getMiddlewareUrl());
        assertNull(AppConfig.getCurrentAppParams());
        assertEquals(0, AppConfig.getAppParamsCount());
        assertEquals(0, AppConfig.getCfgVersion());
    }

    @Test
    public void onlyListedUsersTurnDebugOn() throws Exception {
        AppConfig.parse(activity, server.configUrl());
        JSONObject conf = new JSONObject(Net.GetStringFromUrl(server.configUrl(), null));
        // The return values are ignored and only the resulting debug mode is checked. "anna"
        // leaves it off, and the later call for "demo" turns it on.
        AppConfig.isUserDebuggable(conf, "anna");
        assertFalse(AppConfig.isDebugMode());
        AppConfig.isUserDebuggable(conf, "demo");
        assertTrue(AppConfig.isDebugMode());
    }
}
