/*
 * Runs a sign-up wizard that gathers user name, weight, height, birthday and gender into a single
 * User, then saves it and opens the timeline. Each page fragment reports its input through
 * onFragmentResult, which stores the value and moves to the next page. showFragment swaps the
 * fragment, updates the page indicator and finishes the activity for any page number that has no
 * fragment. A suspension time kept in shared preferences blocks the wizard with a dialog, and
 * onSuspendAccountCreation sets that time one day ahead.
 */
package com.velnenor.lifelog.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract.Gender;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract.UnitSystem;
import com.velnenor.lifelog.login.create.CreateAccountBirthdayFragment;
import com.velnenor.lifelog.login.create.CreateAccountGenderFragment;
import com.velnenor.lifelog.login.create.CreateAccountHeightFragment;
import com.velnenor.lifelog.login.create.CreateAccountNameFragment;
import com.velnenor.lifelog.login.create.CreateAccountWeightFragment;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.ui.widget.PageIndicatorView;
import com.velnenor.lifelog.utils.ImperialUnitHelpers;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;

public class CreateAccountActivity extends AppCompatActivity
        implements LoginFragmentListener {
    /**
     * Pages 1 to 5 each map to a fragment in showFragment; page 6 has none, so moving to it ends
     * the activity.
     */
    public static final int PAGE_PROFILE_USERNAME = 1;
    public static final int PAGE_PROFILE_WEIGHT = 2;
    public static final int PAGE_PROFILE_HEIGHT = 3;
    public static final int PAGE_PROFILE_BIRTHDAY = 4;
    public static final int PAGE_PROFILE_GENDER = 5;
    public static final int PAGE_PROFILE_COMPLETE = 6;

    /**
     * One day, that is 86,400,000 milliseconds.
     */
    private static final long ACCOUNT_SUSPENSION_DURATION = TimeUnit.DAYS.toMillis(1);

    /**
     * The same User instance is passed to every page fragment, so values entered on earlier pages
     * are visible on later ones.
     */
    private User mUser;
    /**
     * Stays 0 until showFragment first runs; it is 0 only when account creation is suspended.
     */
    private int mCurrentPage;
    private static final String EXTRA_ACCOUNTNAME = "accountname_extra";

    /**
     * Starts account creation for a sign-in the server has no user for, with the account's name
     * as the suggested user name and the sign-in's token and authenticator.
     */
    public static void launch(Activity activity, String accountName, String token,
            Authenticator authenticator) {
        Intent intent = new Intent(activity, CreateAccountActivity.class);
        intent.putExtra(EXTRA_ACCOUNTNAME, accountName);
        intent.putExtra(GoogleProxyActivity.TOKEN_EXTRA, token);
        intent.putExtra(GoogleProxyActivity.AUTHENTICATOR_EXTRA, authenticator);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The account name is stored as the user name before the first page is built, so the name
        // page starts with it filled in.
        mUser = User.newEmptyUser(this.getApplicationContext());
        mUser.setUserName(intent.getStringExtra(EXTRA_ACCOUNTNAME));
        setContentView(R.layout.activity_create_account);
        // When suspended, no page fragment is added and the dialog's button finishes the activity.
        if (isAccountCreationSuspended(this)) {
            return;
        }
        showFragment(FragmentTransactionAnimation.RIGHT_TO_LEFT, PAGE_PROFILE_USERNAME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSuspendAccountCreation() {
        // For example, a call at time T stores T + 86,400,000, and creation stays blocked until
        // that moment has passed.
        long suspendTime = System.currentTimeMillis() + ACCOUNT_SUSPENSION_DURATION;
        SharedPreferencesHelper.suspendAccountCreationUntil(this, suspendTime);
        finishAffinity();
    }

    @Override
    public void onBackPressed() {
        // Going back from page 1 gives page 0, which showFragment treats as unknown and finishes
        // the activity; page 3 goes back to page 2, the weight page.
        if (mCurrentPage > 0) {
            mCurrentPage--;
            showFragment(FragmentTransactionAnimation.LEFT_TO_RIGHT, mCurrentPage);
        } else {
            finish();
        }
    }

    @Override
    public void onPrevious() {
        onBackPressed();
    }


    @Override
    public void onFragmentResult(int originalPage, String result) {
        // Each case reads the result as the format that page produces, and every case then falls
        // through to the page advance at the end.
        switch (originalPage) {
            case PAGE_PROFILE_USERNAME:
                mUser.setUserName(result);
                break;
            case PAGE_PROFILE_WEIGHT:
                // The unit system chosen here is provisional, because the height page later
                // replaces it with the unit of the height input.
                boolean isWeightImperial = ImperialUnitHelpers.isImperialWeightMeasurement(result);
                float weightInKilo = ImperialUnitHelpers.getWeightInKilograms(result);
                mUser.setWeight(weightInKilo);
                User.setFirstWeight(weightInKilo);
                UnitSystem unitsystem = isWeightImperial ? UnitSystem.IMPERIAL : UnitSystem.SI;
                mUser.setUnitSystem(unitsystem);
                break;
            case PAGE_PROFILE_HEIGHT:
                UnitSystem heightUnitSystem;
                boolean isHeightImperial = ImperialUnitHelpers.isImperialLengthMeasurement(result);
                heightUnitSystem = isHeightImperial ? UnitSystem.IMPERIAL : UnitSystem.SI;
                float height = ImperialUnitHelpers.getDistanceInCentimeters(result);
                mUser.setHeight(height);
                mUser.setUnitSystem(heightUnitSystem);
                break;
            case PAGE_PROFILE_BIRTHDAY:
                // The result must match User.BIRTHDAY_FORMATTER for LocalDate.parse to succeed.
                LocalDate date = LocalDate.parse(result, User.BIRTHDAY_FORMATTER);
                mUser.setValidatedBirthday(date);
                break;
            case PAGE_PROFILE_GENDER:
                Gender gender = Gender.fromName(result);
                mUser.setGender(gender);
                // The user is saved only on the last page, so leaving earlier stores nothing
                // through this path.
                mUser.persist();
                startTimelineActivity();
                break;
            default:
                break;
        }
        FragmentTransactionAnimation anim = FragmentTransactionAnimation.RIGHT_TO_LEFT;
        // Pre-increment: after gender, page 5 becomes 6, showFragment finds no fragment and
        // finishes, closing the wizard behind the timeline.
        showFragment(anim, ++mCurrentPage);
    }

    private void startTimelineActivity() {
        Intent intent = new Intent(this, TimelineActivity.class);
        startActivity(intent);
    }


    private void showFragment(FragmentTransactionAnimation anim, int page) {
        mCurrentPage = page;
        PageIndicatorView indicator = (PageIndicatorView) findViewById(R.id.pageindicatorview);
        // The name page has no indicator, while pages 2 to 5 show four dots; weight highlights
        // index 0 and gender highlights index 3.
        if (mCurrentPage >= 2) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setCountAndHighlightIndex(4, mCurrentPage - 2);
            indicator.refresh();
        } else {
            indicator.setVisibility(View.GONE);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Backward moves slide in from the left and forward moves slide in from the right.
        switch (anim) {
            case LEFT_TO_RIGHT:
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                break;
            case RIGHT_TO_LEFT:
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                break;
            default:
                break;
        }
        switch (page) {
            case PAGE_PROFILE_USERNAME:
                transaction.replace(R.id.fragment_container,
                        CreateAccountNameFragment.createInstance(mUser));
                break;
            case PAGE_PROFILE_WEIGHT:
                transaction.replace(R.id.fragment_container,
                        CreateAccountWeightFragment.createInstance(mUser));
                break;
            case PAGE_PROFILE_HEIGHT:
                transaction.replace(R.id.fragment_container,
                        CreateAccountHeightFragment.createInstance(mUser));
                break;
            case PAGE_PROFILE_BIRTHDAY:
                transaction.replace(R.id.fragment_container,
                        CreateAccountBirthdayFragment.createInstance(mUser));
                break;
            case PAGE_PROFILE_GENDER:
                transaction.replace(R.id.fragment_container,
                        CreateAccountGenderFragment.createInstance(mUser));
                break;
            default:
                // This is reached for page 0 after going back from the name page and for page 6
                // after gender; the empty transaction is still committed below.
                finish();
                break;

        }
        // Allowing state loss lets the commit go ahead even after the activity has saved its
        // state, at the cost of losing this change if the state is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Compares the stored suspension time with the current time and, when creation is still
     * blocked, shows a dialog that cannot be cancelled and returns true.
     */
    private boolean isAccountCreationSuspended(Context context) {
        long now = System.currentTimeMillis();
        if (SharedPreferencesHelper.isAccountCreationSuspended(context, now)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.create_account_suspended_feedback_title)
                    .setMessage(R.string.create_account_suspended_feedback_body).setCancelable(false)
                    .setPositiveButton(R.string.ok_button_normal_wide_small,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            })
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Direction of the slide animation used by showFragment.
     */
    private enum FragmentTransactionAnimation {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT
    }
}
