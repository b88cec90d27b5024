/*
 * Exercises Net against a MiddlewareServer stub and pairs of loopback sockets. A null parameter
 * list makes GetStringFromUrl send a GET; a list makes it send a POST. The binary Send/Recv calls
 * use little-endian numbers and length-prefixed text. A failed GET gives "" while a failed POST
 * throws, and a value cut short by the peer throws too.
 */
package com.priletra.android.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import com.priletra.stubs.MiddlewareServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

    private MiddlewareServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, so each test's server avoids a fixed, possibly
        // busy port; stop() after every test releases it.
        server = new MiddlewareServer(Paths.get(MiddlewareServer.DEFAULT_DATA)).start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void getsAndPostsOverHttp() throws Exception {
        String cfg = Net.GetStringFromUrl(server.configUrl(), null);
        assertEquals(server.middlewareUrl(), new JSONObject(cfg).getString("middlewareUrl"));
        assertEquals("GET", server.calls().get(0).method);

        // The pair with a null value is left out of the POST body, and "a b&c" is encoded so that
        // it arrives as one intact value.
        String reply = Net.GetStringFromUrl(server.middlewareUrl(), Arrays.asList(
                new Pair<>("m", "son"), new Pair<String, String>("skip", null), new Pair<>("dev", "a b&c")));
        assertEquals(0, new JSONObject(reply).getInt("code"));
        MiddlewareServer.Call call = server.calls("son").get(0);
        assertEquals("POST", call.method);
        assertEquals("a b&c", call.params.get("dev"));
        assertFalse(call.params.containsKey("skip"));
    }

    @Test
    public void socketFormatIsLittleEndian() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        try (ServerSocket listener = new ServerSocket(0, 1, lo);
             Socket client = new Socket(lo, listener.getLocalPort());
             Socket peer = listener.accept()) {
            // Only the low 16 bits go out: 0x12345 is written as 45 23, which is why it reads back
            // as 0x2345.
            Net.SendWord(client, 0x12345);
            Net.SendDWord(client, 0x04030201);
            Net.SendQWord(client, 0x8877665544332211L);
            // A string is sent as a 2-byte length followed by its UTF-8 bytes: é becomes 2, 0, C3,
            // A9.
            Net.SendString(client, "\u00e9");
            // A bool takes two bytes here (1, 0), and a float is sent as the text "1.5" with
            // length 3.
            Net.SendBool(client, true);
            Net.SendFloat(client, 1.5f);
            Net.SendByte(client, (byte) -1);
            // The 26 bytes are 2 (word) + 4 + 8 + 4 (string) + 2 (bool) + 5 (float text) + 1
            // (byte).
            byte[] raw = new byte[26];
            Net.GenRecv(peer, raw, raw.length);
            assertArrayEquals(new byte[] {0x45, 0x23, 1, 2, 3, 4,
                    0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 2, 0, (byte) 0xC3, (byte) 0xA9,
                    1, 0, 3, 0, '1', '.', '5', (byte) 0xFF}, raw);

            // Writing the same bytes back lets each Recv call read what the matching Send call
            // produced.
            peer.getOutputStream().write(raw);
            assertEquals(0x2345, Net.RecvWord(client));
            assertEquals(0x04030201, Net.RecvDWord(client));
            assertEquals(0x8877665544332211L, Net.RecvQWord(client));
            assertEquals("\u00e9", Net.RecvString(client));
            assertTrue(Net.RecvBool(client));
            assertEquals(1.5f, Net.RecvFloat(client), 0);
            // RecvByte returns the byte signed, so 0xFF comes back as -1.
            assertEquals(-1, Net.RecvByte(client));
        }
    }

    @Test
    public void failuresGiveEmptyTextOrThrow() throws Exception {
        String missing = server.baseUrl() + "/conf/none.cfg";
        // A GET of a missing file yields empty text instead of an exception.
        assertEquals("", Net.GetStringFromUrl(missing, null));
        try {
            Net.GetStringFromUrl(missing, Arrays.asList(new Pair<>("m", "son")));
            fail("a failed post must throw");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("GetStringFromUrl: "));
        }

        InetAddress lo = InetAddress.getLoopbackAddress();
        try (ServerSocket listener = new ServerSocket(0, 1, lo);
             Socket client = new Socket(lo, listener.getLocalPort());
             Socket peer = listener.accept()) {
            // The length announces 5 bytes but only 2 follow before the peer shuts its output, so
            // RecvString hits the end of the stream.
            peer.getOutputStream().write(new byte[] {5, 0, 'a', 'b'});
            peer.shutdownOutput();
            Net.RecvString(client);
            fail("a string cut short must throw");
        } catch (Exception e) {
            assertEquals("Receive Error", e.getMessage());
        }
    }
}
