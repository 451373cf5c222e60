/*
 * Checks that saving the profile keeps a first weight already in the preferences when the
 * in-memory first weight is 0, as it is after a process restart.
 */
package com.velnenor.lifelog.model;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The profile stored in the app's preferences. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void aStoredFirstWeightSurvivesAProfileSaveAfterARestart() {
        Application app = RuntimeEnvironment.getApplication();
        User.getSharedPreferences(app).edit().putFloat(User.USER_FIRST_WEIGHT_FLOAT, 82f).commit();
        // A new process: nothing has set the first weight yet.
        User.setFirstWeight(0);

        // With the static first weight reset to 0, persist must leave the stored 82 in place
        // rather than write 0 over it.
        User.getUser(app).persist();

        assertEquals(82f, User.getSharedPreferences(app)
                .getFloat(User.USER_FIRST_WEIGHT_FLOAT, 0), 0f);
    }
}
