/*
 * Checks that a view destroyed before its clouds load no longer cancels pre-draw:
 * dispatchOnPreDraw returns true only when a listener cancels the draw.
 */
package com.velnenor.lifelog.login;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

/** The sign-in screens' moving clouds hold back drawing only until their bitmaps are loaded. */
@RunWith(RobolectricTestRunner.class)
public class LoginBackgroundViewTest {

    @Test
    public void destroyedBeforeTheCloudsAreLoadedItNoLongerCancelsDraws() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is never laid out, so its cloud bitmaps aren't loaded when destroy runs.
        LoginBackgroundView view = new LoginBackgroundView(activity);

        view.destroy();

        assertFalse(view.getViewTreeObserver().dispatchOnPreDraw());
    }
}
