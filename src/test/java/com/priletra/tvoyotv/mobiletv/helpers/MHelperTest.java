package com.priletra.tvoyotv.mobiletv.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import com.priletra.stubs.MiddlewareServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MHelperTest {

    private MiddlewareServer server;

    @Before
    public void start() throws Exception {
        server = new MiddlewareServer(Paths.get(MiddlewareServer.DEFAULT_DATA)).start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void talksToTheMiddleware() throws Exception {
        JSONObject son = MHelper.GetJSONObjectFromUrl(server.middlewareUrl(),
                Arrays.asList(new Pair<>("m", "son"), new Pair<String, String>("mac", null), new Pair<>("dev", "a b")));
        String sid = son.getString("data");
        assertEquals("a b", server.session(sid).device.get("dev"));
        assertTrue(!server.session(sid).device.containsKey("mac"));

        JSONObject gsp = new JSONObject(MHelper.GetStringFromUrl(server.middlewareUrl() + "?m=gsp&sid=" + sid, null));
        assertEquals(0, gsp.getInt("code"));
        assertEquals("POST", server.calls("gsp").get(0).method);
        JSONObject cfg = new JSONObject(MHelper.GetStringFromUrlNew(server.configUrl(), null));
        assertEquals(server.middlewareUrl(), cfg.getString("middlewareUrl"));
    }

    @Test
    public void packsTimeAndWordsLittleEndian() throws Exception {
        long newYear = MHelper.GetTime64(2023, 12, 31, 23, 59, 60, 0);
        assertEquals("2024010100000000", MHelper.MTimeToString(newYear));
        assertEquals(MHelper.GetTime64(2023, 12, 31, 12, 0, 0, 0),
                MHelper.HSC_TimeShift64(MHelper.GetTime64(2024, 1, 1, 12, 0, 0, 0), Calendar.HOUR_OF_DAY, -24));
        assertEquals(MHelper.GetTime64(2024, 3, 1, 0, 0, 0, 0), MHelper.ParseMTime("t=2024022924000000"));

        InetAddress lo = InetAddress.getLoopbackAddress();
        try (ServerSocket listener = new ServerSocket(0, 1, lo);
             Socket client = new Socket(lo, listener.getLocalPort());
             Socket peer = listener.accept()) {
            MHelper.SendDWord(client, 0x04030201);
            MHelper.SendQWord(client, newYear);
            MHelper.SendString(client, "\u00e9");
            byte[] raw = new byte[16];
            MHelper.GenRecv(peer, raw, raw.length);
            assertArrayEquals(new byte[] {1, 2, 3, 4, 0, 0, 0, 0, 1, 1, (byte) 0xE8, 7, 2, 0, (byte) 0xC3, (byte) 0xA9}, raw);
            peer.getOutputStream().write(raw);
            assertEquals(0x04030201, MHelper.RecvDWord(client));
            assertEquals(newYear, MHelper.RecvQWord(client));
            assertEquals("\u00e9", MHelper.RecvString(client));
        }
    }

    @Test
    public void failedFetchesThrowOrGiveEmptyText() throws Exception {
        String missing = server.baseUrl() + "/conf/none.cfg";
        assertEquals("", MHelper.GetStringFromUrlNew(missing, null));
        try {
            MHelper.GetJSONObjectFromUrl(missing, null);
            fail("a failed fetch must throw, not give the placeholder");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("GetStringFromUrl: "));
        }
    }
}
