package com.velnenor.lifelog.login;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.velnenor.lifelog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The sign-in screens' moving clouds hold back drawing only until their bitmaps are loaded, and
 * the welcome screen's are replaced, not left running, when it is rotated.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginBackgroundViewTest {

    @Test
    public void destroyedBeforeTheCloudsAreLoadedItNoLongerCancelsDraws() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginBackgroundView view = new LoginBackgroundView(activity);

        view.destroy();

        assertFalse(view.getViewTreeObserver().dispatchOnPreDraw());
    }

    @Test
    public void aRotatedWelcomeScreenReleasesTheOldCloudsAndStartsTheNew() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LoginWelcomeFragment fragment = new LoginWelcomeFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        View old = fragment.getView().findViewById(R.id.live_background);

        fragment.onConfigurationChanged(new Configuration());

        assertNull(ReflectionHelpers.getField(old, "mTimeAnimator"));
        assertNotNull(ReflectionHelpers.getField(
                fragment.getView().findViewById(R.id.live_background), "mTimeAnimator"));
    }
}
