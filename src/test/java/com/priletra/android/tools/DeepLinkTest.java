/*
 * Checks DeepLink, which reads a "pos" value of the form channel-id:yyyyMMddHHmmss either from a
 * string extra or from the query of the Intent's data URI. A successful read uses up its source:
 * the extra is removed or the data string emptied. That link also becomes the one DeepLink.getData
 * returns. A failed read gives -1 for the parts it could not read and leaves the Intent as it was.
 */
package com.priletra.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void readsChannelAndTimeFromExtrasOrData() {
        Intent extras = new Intent().putExtra("pos", "42:20231231235960");
        DeepLink link = new DeepLink(extras);
        assertEquals(42, link.getId());
        // Second 60 of 2023-12-31 23:59 rolls over to 2024-01-01 00:00:00, matching the packed
        // value Time.GetTime64 gives for the same fields.
        assertEquals(Time.GetTime64(2024, 1, 1, 0, 0, 0, 0), link.getTime());
        assertNull(extras.getStringExtra("pos"));

        Intent data = new Intent(Intent.ACTION_VIEW, Uri.parse("tv://play?pos=7:20240229120000"));
        link = new DeepLink(data);
        assertEquals(7, link.getId());
        assertEquals(Time.GetTime64(2024, 2, 29, 12, 0, 0, 0), link.getTime());
        assertEquals("", data.getDataString());
        assertSame(link, DeepLink.getData());
        assertFalse(DeepLink.isEmpty());
    }

    @Test
    public void extrasHideDataAndBadInputIsKept() {
        Intent both = new Intent(Intent.ACTION_VIEW, Uri.parse("tv://play?pos=7:20240229120000"))
                .putExtra("other", 1);
        // Once the Intent holds any extra, here an unrelated "other", the data URI is not read at
        // all, so both id and time stay -1.
        DeepLink link = new DeepLink(both);
        assertEquals(-1, link.getId());
        assertEquals(-1, link.getTime());

        // A time shorter than the 14 digits still yields the id, 42; the time stays -1 and the
        // extra is left in place.
        Intent shortTime = new Intent().putExtra("pos", "42:2024");
        link = new DeepLink(shortTime);
        assertEquals(42, link.getId());
        assertEquals(-1, link.getTime());
        assertEquals("42:2024", shortTime.getStringExtra("pos"));

        // Unlike the extras path, a data value without a colon and time gives no id either.
        Intent noTime = new Intent(Intent.ACTION_VIEW, Uri.parse("tv://play?pos=7"));
        link = new DeepLink(noTime);
        assertEquals(-1, link.getId());
        assertEquals("tv://play?pos=7", noTime.getDataString());

        Intent shortLink = new Intent(Intent.ACTION_VIEW, Uri.parse("tv://play?pos=7:2024"));
        link = new DeepLink(shortLink);
        assertEquals(7, link.getId());
        assertEquals(-1, link.getTime());
        assertEquals("tv://play?pos=7:2024", shortLink.getDataString());
    }
}
