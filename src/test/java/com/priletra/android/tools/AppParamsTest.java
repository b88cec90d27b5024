/*
 * Checks how AppParams turns one appParams JSON entry and its decoderParams object into typed
 * settings. The decoder values are read into DecoderParams, and a missing decoder value keeps its
 * default. Shift hours become milliseconds. A value of the wrong type ends the reading of the part
 * it sits in, and the other fields of that part keep their defaults.
 */
package com.priletra.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.priletra.android.player.DecoderParams;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppParamsTest {

    /**
     * Lets the JSON be written with single quotes inside Java strings; every apostrophe becomes a
     * double quote, so a value holding an apostrophe cannot be written this way.
     */
    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s.replace('\'', '"'));
    }

    /** An appParams entry as AppConfig hands it over: values read, missing ones defaulted, shift hours in ms. */
    @Test
    public void readsEntryAndDecoderParams() throws Exception {
        JSONObject entry = json("{'shift':{'mw':3},'decoderParams':{'aquaIps':['127.0.0.1','127.0.0.2']}}");
        // The decoderParams object is passed on its own as well as inside the entry, since the
        // constructor takes both.
        AppParams params = new AppParams("S1", entry.getJSONObject("decoderParams"), entry);

        DecoderParams dp = params.getDecoderParams();
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), dp.getAquaIps());
        assertEquals("a missing value keeps its default", 1024, dp.getStartBitrate());
        // A shift of 3 hours for mw is 3 × 3,600,000 = 10,800,000 ms.
        assertEquals(3 * 3600000L, params.getTimeShift().getMw());
    }

    @Test
    public void badValuesStopTheRestOfTheirPart() throws Exception {
        // The non-numeric maxBitrate in the decoder object leaves every entry field checked below
        // at its default, even though the entry's own values are well formed.
        AppParams bad = new AppParams("B", json("{'maxBitrate':'high'}"),
                json("{'pixEnabled':true,'networkThreshold':7,'shift':{'mw':1}}"));
        assertNull(bad.getTimeShift());
        assertFalse(bad.isPixEnabled());
        assertEquals(0, bad.getNetworkThreshold());

        // The mw value of 2 is kept, while ms ('x') and the well-formed pix after it both stay 0:
        // reading the shift part halts at the bad value.
        AppParams part = new AppParams("P", json("{}"), json("{'shift':{'mw':2,'ms':'x','pix':1}}"));
        assertEquals(2 * 3600000L, part.getTimeShift().getMw());
        assertEquals(0, part.getTimeShift().getMs());
        assertEquals(0, part.getTimeShift().getPix());
    }
}
