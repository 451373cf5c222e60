/*
 * Walks the profile wizard of CreateAccountActivity page by page, reading the page shown from the
 * fragment in fragment_container after each tap. An empty name keeps the name page. The weight and
 * height pages take their shown values, the birthday page takes a date from its picker, and the
 * gender page ends the wizard. The stored local User and the start of TimelineActivity are checked
 * at the end.
 */
package com.velnenor.lifelog.login;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract.Gender;
import com.velnenor.lifelog.login.create.CreateAccountBirthdayFragment;
import com.velnenor.lifelog.login.create.CreateAccountNameFragment;
import com.velnenor.lifelog.login.create.CreateAccountWeightFragment;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.ui.TimelineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile wizard refuses an empty name and stores the local profile at its end. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

    /**
     * Null until a fragment is in the container; the caller's getView then throws.
     */
    private static Fragment page(CreateAccountActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps a view of the page shown (the page before it may still be sliding out). */
    private static void tap(CreateAccountActivity activity, int id) {
        // Robolectric reports no focused view by itself; the weight and height pages submit only
        // while one has the focus, as the window's has on a phone.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
        // Idling afterwards runs the posted work, so the next page is in the container before the
        // following call.
        page(activity).getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void typeAndNext(CreateAccountActivity activity, String text) {
        // Every text page uses the same input id, so this works on any of them.
        View input = page(activity).getView().findViewById(R.id.login_profilecommon_body_input);
        ((EditText) input).setText(text);
        tap(activity, R.id.next_button);
    }

    @Test
    public void emptyNameIsRefusedAndTheWizardStoresTheProfile() {
        Application app = RuntimeEnvironment.getApplication();
        CreateAccountActivity activity =
                Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        assertTrue(page(activity) instanceof CreateAccountNameFragment);

        // An empty name keeps the name page in the container.
        typeAndNext(activity, "");
        assertTrue(page(activity) instanceof CreateAccountNameFragment);

        typeAndNext(activity, "Alex");
        assertTrue(page(activity) instanceof CreateAccountWeightFragment);
        tap(activity, R.id.next_button); // the weight shown
        tap(activity, R.id.next_button); // the height shown

        // The birthday page wants a date picked before Next goes on.
        tap(activity, R.id.next_button);
        assertTrue(page(activity) instanceof CreateAccountBirthdayFragment);
        tap(activity, R.id.login_profilecommon_body_input);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 4 is May, giving 1990-05-17 below.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        tap(activity, R.id.next_button);

        tap(activity, R.id.login_profile_gender_female);
        tap(activity, R.id.next_button);

        // The profile is read back from local storage; no server is used in this test.
        User stored = User.getUser(app, false);
        assertEquals("Alex", stored.getUsername());
        assertEquals("1990-05-17", User.BIRTHDAY_FORMATTER.print(stored.getBirthday()));
        assertEquals(Gender.FEMALE, stored.getGender());
        // The wizard's last step starts the timeline.
        assertEquals(TimelineActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
