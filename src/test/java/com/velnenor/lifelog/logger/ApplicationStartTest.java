/*
 * Checks that the application Robolectric starts is the context LifelogApplication hands out. It
 * also checks that WeatherUtils then holds the test key parts.
 */
package com.velnenor.lifelog.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.velnenor.lifelog.ui.LifelogApplication;
import com.velnenor.lifelog.utils.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void applicationStartsWithTheTestKeyParts() {
        Application app = RuntimeEnvironment.getApplication();
        // The same object, not just an equal one.
        assertSame(app, LifelogApplication.getContext());
        // The build is not signed with the live certificate, so the test parts are chosen.
        assertEquals("TESTKEY_APIKEY_PART_A_PLACEHOLDER", WeatherUtils.API_KEY_PART_A);
        assertEquals("TEST_API_KEY_PART_B_PLACEHOLDER", WeatherUtils.API_KEY_PART_B);
    }
}
