package com.velnenor.lifelog.login;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.widget.EditText;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.login.create.CreateAccountNameFragment;
import com.velnenor.lifelog.login.create.CreateAccountWeightFragment;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.ui.TimelineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: the profile wizard refuses an empty name and stores the local profile at its end. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

    private static void typeNameAndNext(CreateAccountActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.login_profilecommon_body_input)).setText(name);
        activity.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Object page(CreateAccountActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void emptyNameIsRefusedAndTheWizardStoresTheProfile() {
        Application app = RuntimeEnvironment.getApplication();
        CreateAccountActivity activity =
                Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        assertTrue(page(activity) instanceof CreateAccountNameFragment);

        typeNameAndNext(activity, "");
        assertTrue(page(activity) instanceof CreateAccountNameFragment);

        typeNameAndNext(activity, "Alex");
        assertTrue(page(activity) instanceof CreateAccountWeightFragment);

        activity.onFragmentResult(CreateAccountActivity.PAGE_PROFILE_BIRTHDAY, "1990-05-17");
        activity.onFragmentResult(CreateAccountActivity.PAGE_PROFILE_GENDER, "female");

        User stored = User.getUser(app, false);
        assertEquals("Alex", stored.getUsername());
        assertEquals("1990-05-17", User.BIRTHDAY_FORMATTER.print(stored.getBirthday()));
        assertEquals(TimelineActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
