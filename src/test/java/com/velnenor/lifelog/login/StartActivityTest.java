/*
 * Robolectric tests that start StartActivity from the app's launcher intent and check where it
 * sends the user. With no stored user it opens TakeTourActivity, and once a User with a name has
 * been persisted it opens TimelineActivity. Both tests go through launch, which builds the
 * activity, requires it to be finishing, and returns the next activity the application started.
 */
package com.velnenor.lifelog.login;

import android.app.Application;
import android.content.Intent;

import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.ui.hint.TakeTourActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher routes a new user to the tour and a user with a stored name to the timeline. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Builds the activity from the package's own launch intent so it starts as the launcher would
     * start it. setup runs it through create, start and resume, after which it must already be
     * finishing; the intent returned is the one the application shadow recorded.
     */
    private Intent launch(Application app) {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, main).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newUserGoesToTheTour() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(TakeTourActivity.class.getName(), launch(app).getComponent().getClassName());
    }

    @Test
    public void userWithANameGoesToTheTimeline() {
        Application app = RuntimeEnvironment.getApplication();
        User user = User.newEmptyUser(app);
        user.setUserName("Alex");
        // The user is persisted before launch so the stored name is there when StartActivity
        // starts; without the save this would be the new-user case.
        user.persist();
        assertEquals(TimelineActivity.class.getName(), launch(app).getComponent().getClassName());
    }
}
