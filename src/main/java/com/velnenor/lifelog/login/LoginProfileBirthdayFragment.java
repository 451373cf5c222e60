/*
 * Lets the user pick a birthday from a date picker, shows it as a localized medium date and, on
 * next, checks the age before passing the date string to the host's LoginFragmentListener.
 * mInputString holds the date in yyyy-MM-dd form. It starts from the createInstance argument and
 * is replaced whenever the picker sets a date before now. The display, the picker's start date and
 * the age check all parse it. If the age check fails, a non-cancelable dialog with a linked
 * privacy-policy phrase offers only the choice to suspend account creation.
 */
package com.velnenor.lifelog.login;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.util.Linkify;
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
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.utils.CalendarCache;
import com.velnenor.lifelog.utils.TimeUtils;

import org.joda.time.LocalDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment for entering the user's birthday.
 */
public class LoginProfileBirthdayFragment extends Fragment {

    /**
     * Key of the initial birthday string, stored by createInstance and read in onCreate.
     */
    private static final String ARG_TEXT = "text_birthday";

    private static final String CALENDAR_CACHE_TAG = LoginProfileBirthdayFragment.class.getSimpleName();

    private LoginFragmentListener mLoginFragmentListener;

    /**
     * The chosen birthday in ISO yyyy-MM-dd form, or null or empty when none is known yet.
     */
    private String mInputString;

    private EditText mEditText;

    /**
     * Stays -1 until the picker sets a date earlier than now.
     */
    private long mBirthdayInMillis = -1;

    public static LoginProfileBirthdayFragment createInstance(String birthday) {
        LoginProfileBirthdayFragment fragment = new LoginProfileBirthdayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, birthday);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Bundle comes from createInstance. A fragment built any other way has no arguments
        // here.
        mInputString = getArguments().getString(ARG_TEXT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.
                login_profilebirthdayfragment_layout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.CREATE_PROFILE_BIRTHDAY_VIEW)
                .reportEvents();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // No text is saved first, because setUpViews refills the field from mInputString.
        ViewGroup root = getView().findViewById(R.id.login_profilecommon_root);
        root.removeAllViews();
        getActivity().getLayoutInflater().
                inflate(R.layout.login_profilebirthdayfragment_layout, root);
        setUpViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host activity does not implement LoginFragmentListener.
        mLoginFragmentListener = (LoginFragmentListener) context;
    }

    private void setUpViews() {

        View view = getView();
        if (view != null) {

            TextView description = view.findViewById(R.id.login_profilecommon_body_description);
            description.setText(getResources().
                    getString(R.string.profile_creation_birth_date_explanation));

            //Set header title text
            TextView title = view.findViewById(R.id.login_profilecommon_header_title);
            title.setText(getResources().getString(R.string.profile_creation_birth_date_title));

            mEditText = view.findViewById(R.id.login_profilecommon_body_input);
            // The field and the image both open the date picker.
            mEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startDatePickerDialog();
                }
            });
            // When no date is set, the field stays empty and shows the hint.
            if (!TextUtils.isEmpty(mInputString)) {
                mEditText.setText(TimeUtils.getDisplayDateLocalized(LocalDate.parse(mInputString),
                        SimpleDateFormat.MEDIUM));
            }
            mEditText.setHint(getResources().
                    getString(R.string.profile_creation_input_hint_birth_date));

            // If the user clicks this image or/and the input field
            // it will open up the date picker.
            ImageView imageView = view.findViewById(R.id.login_profilecommon_gender_image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startDatePickerDialog();
                }
            });

            View navigationView = view.findViewById(R.id.navigation_include);
            Button nextButton =
                    (Button) navigationView.findViewById(R.id.next_button);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String text = mEditText.getText().toString();
                    // With an empty field the user gets the invalid-birthday toast. Otherwise the
                    // age check decides whether the result is sent.
                    if (TextUtils.isEmpty(text)) {
                        showToast();
                    } else if (isAllowedToContinue()) {
                        mLoginFragmentListener.onFragmentResult(14, mInputString);
                    }
                }
            });
            Button previousButton =
                    (Button) navigationView.findViewById(R.id.previous_button);
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mLoginFragmentListener.onPrevious();
                }
            });
        }
    }

    /**
     * Compares the parsed birthday through TimeUtils.isOlderThan with 16. On failure it shows the
     * blocking dialog and returns false, so the caller does not report a result.
     */
    private boolean isAllowedToContinue() {
        // Age is taken from mInputString, which holds either the stored birthday or the date
        // set by the picker.
        boolean allowed =
                TimeUtils.isOlderThan(16, LocalDate.parse(mInputString));

        if (!allowed) {
            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.create_account_age_restriction_feedback_title)
                    .setMessage("")
                    .setCancelable(false)
                    .setPositiveButton
                            (R.string.dialog_button_exit_lifelog, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mLoginFragmentListener.onSuspendAccountCreation();
                                }
                            }).show();

            // The message view is looked up after show(), because the dialog's content exists only
            // then. Its text is set here so that Linkify can turn the privacy-policy phrase into a
            // link.
            TextView messageTextView = alertDialog.findViewById(android.R.id.message);
            if (messageTextView != null) {
                final String privacyPolicy = getString(R.string.lifelog_login_disclaimer_link_privacypolicy_txt);
                String message = getString(R.string.create_account_age_restriction_feedback_body, privacyPolicy);
                int linkColor = ContextCompat.getColor(getContext(), R.color.black_alpha_87);
                messageTextView.setText(message);
                messageTextView.setLinkTextColor(linkColor);
                // The localized phrase is compiled as a regular expression, and each match becomes
                // a link. The transform maps the phrase to the policy address and leaves any other
                // match as it is.
                Pattern pattern = Pattern.compile(privacyPolicy);
                Linkify.TransformFilter transform = new Linkify.TransformFilter() {
                    private static final String URL_PRIVACY_POLICY = "http://www.company.example/privacy";
                    @Override
                    public String transformUrl(Matcher match, String url) {
                        return url.equalsIgnoreCase(privacyPolicy) ? URL_PRIVACY_POLICY : url;
                    }
                };
                Linkify.addLinks(messageTextView, pattern, "http://", null, transform);
            }
        }

        return allowed;
    }

    private void startDatePickerDialog() {

        // Start from the default birthday at midnight
        final Calendar cal = User.DEFAULT_BIRTHDAY.toDateTimeAtStartOfDay().toGregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);

        // If any date exists set that date to calendar.
        if (!TextUtils.isEmpty(mInputString)) {
            // The pattern matches LocalDate.toString, so strings written by the picker parse back
            // here. A failed parse leaves the default birthday in the calendar.
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Date date = dateFormat.parse(mInputString);
                cal.setTime(date);
            } catch (ParseException e) {
                // If the date can't be parsed the default birthday is used.
                Logger.e("Failed to parse date");
            }
        }

        int year = cal.get(Calendar.YEAR);
        // Calendar months start at 0, which is the same numbering DatePickerDialog takes and
        // returns.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Launch Date Picker Dialog
        DatePickerDialog dpd = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Hour and minute stay at midnight, so picking today gives a time before
                        // now and is accepted, and only future dates show the toast.
                        cal.set(year, monthOfYear, dayOfMonth);
                        if (System.currentTimeMillis() <=  cal.getTimeInMillis()) {
                            showToast();

                        } else {
                            mBirthdayInMillis = cal.getTimeInMillis();
                            // LocalDate.fromCalendarFields followed by toString gives the
                            // yyyy-MM-dd form that the rest of the fragment parses.
                            mInputString = LocalDate.fromCalendarFields(cal).toString();
                            mEditText.setText(TimeUtils.getDisplayDateLocalized(LocalDate.parse(mInputString),
                                    SimpleDateFormat.MEDIUM));
                        }
                    }
                }, year, month, day);

        // The picker does not let the user go past the current time.
        dpd.getDatePicker().setMaxDate(System.currentTimeMillis());
        dpd.show();
    }

    /**
     * A new toast is made on every call, and nothing is shown once the activity is gone or
     * finishing.
     */
    private void showToast() {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
            String message =
                    getResources().getString(R.string.profile_creation_birthday_invalid_toast);
            Toast.makeText(fragmentActivity, message, Toast.LENGTH_SHORT).
                    show();
        }
    }
}
