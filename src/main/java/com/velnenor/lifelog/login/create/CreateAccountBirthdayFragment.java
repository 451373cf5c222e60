/*
 * Collects the user's birth date through a date picker dialog and returns it to the hosting
 * LoginFragmentListener as a string formatted with User.BIRTHDAY_FORMATTER. The chosen date lives
 * in mInputString: it starts from the fragment arguments, the picker updates it, and Next submits
 * it. An empty string means no date has been chosen yet. setUpViews binds the input, image and
 * navigation buttons, and runs again after a configuration change to redisplay the date from
 * mInputString.
 */
package com.velnenor.lifelog.login.create;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.login.CreateAccountActivity;
import com.velnenor.lifelog.login.LoginFragmentListener;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.utils.TimeUtils;

import org.joda.time.LocalDate;

import java.text.DateFormat;

public class CreateAccountBirthdayFragment extends Fragment {
    private EditText mEditText;
    /**
     * Birthday as a User.BIRTHDAY_FORMATTER string, or empty when none is picked or the stored one
     * was not valid.
     */
    private String mInputString;
    private LoginFragmentListener mLoginFragmentListener;

    private static final String ARG_BIRTHDAY = "birthday";
    private static final String ARG_HAS_VALID_BIRTHDAY = "has_valid_birthday";

    /**
     * Packs the user's birthday and its validity flag into the arguments. Because toString is
     * called, the birthday must be non-null, and its string form must parse with
     * User.BIRTHDAY_FORMATTER in onCreate.
     */
    public static CreateAccountBirthdayFragment createInstance(User user) {
        CreateAccountBirthdayFragment fragment = new CreateAccountBirthdayFragment();
        Bundle args = new Bundle();
        LocalDate birthday = user.getBirthday();
        boolean hasValidBirthday = user.hasValidBirthday();

        // the birthday is passed as a String
        args.putString(ARG_BIRTHDAY, birthday.toString());
        args.putBoolean(ARG_HAS_VALID_BIRTHDAY, hasValidBirthday);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored date is parsed even when it is not valid and is then discarded; in that case
        // the input starts empty and Next refuses until a date is picked.
        boolean hasValidBirthday = getArguments().getBoolean(ARG_HAS_VALID_BIRTHDAY);
        String birthdayStr = getArguments().getString(ARG_BIRTHDAY);
        LocalDate birthday = LocalDate.parse(birthdayStr, User.BIRTHDAY_FORMATTER);
        if (hasValidBirthday) {
            mInputString = birthday.toString();
        } else {
            mInputString = "";
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_create_account_birthday, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen view each time the fragment starts.
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.CREATE_PROFILE_BIRTHDAY_VIEW).reportEvents();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mInputString stays in the field, so the rebuilt views show the same chosen date.
        ViewGroup root = (ViewGroup) getView().findViewById(R.id.login_profilecommon_root);
        root.removeAllViews();
        getActivity().getLayoutInflater().inflate(R.layout.frag_create_account_birthday,
                                                  root);
        setUpViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mLoginFragmentListener = (LoginFragmentListener) context;
    }

    private void setUpViews() {
        View view = getView();
        if (view == null) {
            return;
        }
        TextView description = (TextView) view
                .findViewById(R.id.login_profilecommon_body_description);
        description
                .setText(getResources().getString(R.string.profile_creation_birth_date_explanation));

        TextView title = (TextView) view
                .findViewById(R.id.login_profilecommon_header_title);
        title.setText(getResources().getString(R.string.profile_creation_birth_date_title));

        mEditText = (EditText) view.findViewById(
                R.id.login_profilecommon_body_input);
        // The text field and the image both open the date picker.
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDatePickerDialog();
            }
        });
        // The field shows a localized medium date, while mInputString keeps the formatter string
        // that is submitted.
        if (!TextUtils.isEmpty(mInputString)) {
            LocalDate ld = LocalDate.parse(mInputString, User.BIRTHDAY_FORMATTER);
            mEditText.setText(TimeUtils.getDisplayDateLocalized(ld, DateFormat.MEDIUM));
        }
        mEditText.setHint(getResources().getString(R.string.profile_creation_input_hint_birth_date));

        ImageView imageView = (ImageView) view.findViewById(R.id.login_profilecommon_gender_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDatePickerDialog();
            }
        });


        View navigationView = view.findViewById(R.id.navigation_include);
        Button nextButton = (Button) navigationView.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // An empty string means no date was chosen, so a toast is shown instead of moving
                // on.
                if (TextUtils.isEmpty(mInputString)) {
                    showToast();
                } else {
                    mLoginFragmentListener.onFragmentResult(CreateAccountActivity.PAGE_PROFILE_BIRTHDAY, mInputString);
                }
            }

        });

        Button previousButton = (Button) navigationView.findViewById(R.id.previous_button);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mLoginFragmentListener.onPrevious();
            }
        });
    }

    /**
     * Opens a picker preset to the chosen date, or to User.DEFAULT_BIRTHDAY when none is set; a
     * picked date updates both mInputString and the field.
     */
    private void startDatePickerDialog() {
        LocalDate birthday;
        if (TextUtils.isEmpty(mInputString)) {
            birthday = User.DEFAULT_BIRTHDAY;
        } else {
            birthday = LocalDate
                    .parse(mInputString, User.BIRTHDAY_FORMATTER);
        }
        int year = birthday.getYear();
        int month = birthday.getMonthOfYear() - 1; // As joda time starting with Jan as 1 vs java cal
        int day = birthday.getDayOfMonth();

        // For a March birthday, the dialog gets month 2, and onDateSet receives 2 and adds 1 back.
        DatePickerDialog dpd = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        LocalDate ld = new LocalDate(year, monthOfYear + 1, dayOfMonth); // as joda time starting with Jan as 1 vs java
                        mInputString = ld.toString(User.BIRTHDAY_FORMATTER);
                        mEditText.setText(TimeUtils.getDisplayDateLocalized(ld, DateFormat.MEDIUM));
                    }
                }, year, month, day);
        // Days after the current moment cannot be picked.
        dpd.getDatePicker().setMaxDate(System.currentTimeMillis());
        dpd.show();
    }

    private void showToast() {
        FragmentActivity fragmentActivity = getActivity();
        // Skips the toast when the fragment is detached or the activity is finishing.
        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
            String message = getResources().getString(
                    R.string.profile_creation_birthday_invalid_toast);
            Toast.makeText(fragmentActivity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
