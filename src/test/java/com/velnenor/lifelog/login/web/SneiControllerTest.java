/*
 * Checks SneiController.getCode on redirect URLs: it returns the code parameter only when the
 * state parameter equals the one passed in and no error parameter is present, and null otherwise.
 */
package com.velnenor.lifelog.login.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web sign-in takes the code only from a redirect that carries the state it sent. */
@RunWith(RobolectricTestRunner.class)
public class SneiControllerTest {

    @Test
    public void codeIsTakenOnlyWithTheSentStateAndNoError() {
        String state = "5f0c";
        assertEquals("abc", SneiController.getCode("https://app.example/?code=abc&state=5f0c", state));
        // A different state, a missing state, or an error parameter next to a matching state each
        // give null, so no code is taken from such a redirect.
        assertNull(SneiController.getCode("https://app.example/?code=abc&state=9999", state));
        assertNull(SneiController.getCode("https://app.example/?code=abc", state));
        assertNull(SneiController.getCode(
                "https://app.example/?error=access_denied&code=abc&state=5f0c", state));
    }
}
