/*
 * Checks Priletra's password helpers. getMD5Encode gives a 32-character lowercase hex digest.
 * preparePwd mixes a password with a session value into 40 hex characters and gives the same
 * result whatever the case of the session value. Either helper gives null when an input is
 * missing.
 */
package com.priletra.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PriletraTest {

    @Test
    public void hashesPasswords() {
        assertEquals("0d107d09f5bbe40cade3de5c71e9e9b7", Priletra.getMD5Encode("letmein"));
        assertEquals("03d3eda5bdeb6c3c7dca1c893321e836fa5ebd05", Priletra.preparePwd("secret", "ABC123"));
    }

    @Test
    public void sessionCaseIsIgnoredAndMissingInputGivesNull() {
        assertEquals(Priletra.preparePwd("secret", "ABC123"), Priletra.preparePwd("secret", "abc123"));
        assertNull(Priletra.preparePwd(null, "abc123"));
        assertNull(Priletra.preparePwd("secret", null));
        assertNull(Priletra.getMD5Encode(null));
    }
}
