/*
 * Collects the profile a new account needs (name, birth date, gender, height and weight) into a
 * UserRequest and submits it through LoginHandler. Every input path writes its value into
 * mUserRequest and then re-runs isValid to enable or disable the done button, so the button always
 * follows the request's validity. Registration is asynchronous: the done click shows a blocking
 * progress dialog and calls LoginHandler.registerUser. The outcome arrives in onLoginComplete
 * through the listener that onCreate registers and onDestroy removes. Error dialogs raised while
 * the activity is paused are parked in mBuilder and shown by the next onResume.
 */
package com.velnenor.lifelog.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsManager;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.UserRequest;
import com.velnenor.lifelog.model.YAuth;
import com.velnenor.lifelog.service.LoginHandler;
import com.velnenor.lifelog.service.UpdateAPIActivity;
import com.velnenor.lifelog.ui.DoublePickerDialogFragment;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.ui.UIHelper;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.TrackingUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Settings - create account screen
 */
public class CreateProfileActivity extends Activity implements View.OnClickListener,
        DoublePickerDialogFragment.OnValueSelectedListener, LoginHandler.LoginListener {

    private final static String TAG = CreateProfileActivity.class.getName();

    /**
     * Bundle extra used from the legal screen containing username field. The DOB information is also
     * contained using these extras: {@value #DOB_YEAR_EXTRA}, {@value #DOB_MONTH_EXTRA},
     * {@value #DOB_DAY_EXTRA}.
     */
    public static final String USERNAME_EXTRA = "username_extra";

    /**
     * Bundle extra using for providing the login ticket from the legal screen.
     */
    public static final String TOKEN_EXTRA = "ticket_extra";

    /**
     * Bundle extra using for providing provider name from the legal screen.
     */
    public static final String PROVIDER_EXTRA = "provider_extra";

    private EditText mNameField;

    private Button mDateField;

    private Spinner mGenderSpinner;

    private Button mHeightButton;

    private Button mWeightButton;

    private Button mDoneButton;

    /**
     * Accumulates every value entered on this screen and is what registerUser sends; it is created
     * in onCreate before any listener that writes to it is attached.
     */
    private UserRequest mUserRequest;

    /**
     * Together with mMonth and mDay this holds the birth date the date picker opens at; mMonth is
     * 0-based as Calendar and DatePickerDialog expect, unlike the 1-based DOB_MONTH_EXTRA.
     */
    private int mYear = DEFAULT_YEAR;

    private int mMonth = DEFAULT_MONTH;

    private int mDay = DEFAULT_DAY;

    /**
     * Each pair holds the resource id of the value sent to the server (first) and of the label
     * shown (second); spinner positions index this list directly in onItemSelected.
     */
    private static final List<Pair<Integer, Integer>> sGenderList;
    static {
        sGenderList = new ArrayList<Pair<Integer, Integer>>();
        sGenderList.add(new Pair<Integer, Integer>(R.string.lifelog_setup_profile_gender_female_value,
                R.string.lifelog_setup_profile_gender_female_txt));
        sGenderList.add(new Pair<Integer, Integer>(R.string.lifelog_setup_profile_gender_male_value,
                R.string.lifelog_setup_profile_gender_male_txt));
        // Add hint as the last element in the gender list.
        sGenderList.add(new Pair<Integer, Integer>(R.string.lifelog_setup_profile_gender_txt,
                R.string.lifelog_setup_profile_gender_txt));
    }

    /* 0 = metric, 1 = imperial */
    private int mUnitType = 0;

    /**
     * Error dialog waiting to be shown; it is non-null only when handleError ran while paused,
     * until the following onResume.
     */
    private AlertDialog.Builder mBuilder;

    /**
     * Created lazily once and reused for later registration attempts.
     */
    private ProgressDialog mProgress;

    /**
     * Only this error text combined with HTTP code 409 is treated as a taken username; any other
     * failure gets the general error.
     */
    private static final String ERROR_DUPLICATE_USER = "DuplicateUser";

    /**
     * The three DOB extras carry a 1-based month, which setDate converts to Calendar's 0-based
     * month.
     */
    public static final String DOB_DAY_EXTRA = "dob_day_extra";

    public static final String DOB_MONTH_EXTRA = "dob_month_extra";

    public static final String DOB_YEAR_EXTRA = "dob_year_extra";

    /**
     * Defaults apply when an extra is absent; with the 1-based month they give 1 January 1981.
     */
    public static final int DEFAULT_DAY = 1;

    public static final int DEFAULT_MONTH = 1;

    public static final int DEFAULT_YEAR = 1981;

    /**
     * True between onPause and onResume; handleError reads it to decide between showing its dialog
     * now and deferring it.
     */
    private boolean mIsPaused;

    /**
     * Provider name from the intent; it picks the signed-in icon and text and tags the analytics
     * error events.
     */
    private String mProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_profile);
        mNameField = (EditText) findViewById(R.id.login_profile_username);
        mDateField = (Button) findViewById(R.id.login_profile_date);
        mGenderSpinner = (Spinner) findViewById(R.id.login_profile_gender);

        mHeightButton = (Button) findViewById(R.id.login_profile_height_button);
        mWeightButton = (Button) findViewById(R.id.login_profile_weight_button);
        mDoneButton = (Button) findViewById(R.id.login_profile_complete);
        TextView signedIn = (TextView) findViewById(R.id.login_profile_signed_in);

        Intent intent = getIntent();
        mProvider = intent.getStringExtra(PROVIDER_EXTRA);
        String token = intent.getStringExtra(TOKEN_EXTRA);
        // Without a ticket the screen reports RESULT_CANCELED to its caller and finishes.
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "No ticket data");
            setResult(RESULT_CANCELED);
            finish();
        }

        // The three "sen" provider ids share one icon and label; any other unknown or null
        // provider leaves the label as the layout defines it.
        if ("sen".equals(mProvider)
                || "sen3".equals(mProvider)
                || "sen-web".equals(mProvider)) {
            signedIn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_list_snei_account, 0, 0, 0);
            signedIn.setText(R.string.settings_profile_signed_in_snei);
        } else if ("google".equals(mProvider)) {
            signedIn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_list_google_account, 0, 0, 0);
            signedIn.setText(R.string.settings_profile_signed_in_google);
        } else if ("qq-openid".equals(mProvider)) {
            signedIn.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_list_qq_account,
                    0, 0, 0);
            signedIn.setText(R.string.settings_profile_signed_in_qq);
        }

        // Only an exact US or UK default locale starts the pickers in imperial units (mUnitType
        // 1); for example en_CA stays metric.
        if (Locale.getDefault().equals(Locale.US) || Locale.getDefault().equals(Locale.UK)) {
            mUnitType = 1;
        }
        String username = intent.getStringExtra(USERNAME_EXTRA);
        mUserRequest = new UserRequest();
        // Height and weight start as the placeholder string "-1 cm" until onValueSelected replaces
        // each with a picked value.
        mUserRequest.setHeight("-1 cm");
        mUserRequest.setWeight("-1 cm");
        mNameField.setText(username);
        mUserRequest.setUsername(username);
        mNameField.setOnClickListener(this);
        mDateField.setOnClickListener(this);
        // Prefills the birth date from the extras; with none supplied this is setDate(1981, 1, 1).
        setDate(intent.getIntExtra(DOB_YEAR_EXTRA, DEFAULT_YEAR), intent.getIntExtra(
                DOB_MONTH_EXTRA, DEFAULT_MONTH), intent.getIntExtra(DOB_DAY_EXTRA, DEFAULT_DAY));
        mWeightButton.setOnClickListener(this);
        mHeightButton.setOnClickListener(this);
        setupGenderInput();
        // Sets the initial button state from whatever the intent prefilled, since the user may not
        // touch any field.
        mDoneButton.setEnabled(mUserRequest.isValid(getApplicationContext()));
        mDoneButton.setOnClickListener(this);

        // Paired with removeLoginListener in onDestroy so that registration results reach this
        // screen only while it exists.
        LoginHandler.addLoginListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
        // Shows an error dialog deferred by handleError during a pause, then clears it so that a
        // later resume does not show it again.
        if (mBuilder != null) {
            mBuilder.show();
            mBuilder = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    /**
     * Takes a 1-based month and stores it 0-based: for example setDate(1990, 3, 15) stores mMonth
     * 2, which Calendar reads as 15 March.
     */
    private void setDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        mYear = year;
        mMonth = month - 1;
        mDay = day;
        cal.set(mYear, mMonth, mDay);
        mDateField.setText(TimeUtils.getDate(cal));
        // The label uses TimeUtils' default formatting, while the request gets the date formatted
        // with Locale.US rather than the device locale.
        mUserRequest.setBirthday(TimeUtils.getDate(cal, Locale.US));
        mDoneButton.setEnabled(mUserRequest.isValid(getApplicationContext()));
    }

    /**
     * The adapter holds all three pairs but reports one fewer through getCount, so the dropdown
     * lists only female and male while the hint entry stays reachable by index.
     */
    private void setupGenderInput() {
        ArrayAdapter<Pair<Integer, Integer>> genderAdapter =
                new ArrayAdapter<Pair<Integer, Integer>>(this,
                        R.layout.guide_spinner_item) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Override this as the last element is a hint.
                        View v = super.getView(position, convertView, parent);

                        if (position == getCount()) {
                            ((TextView) v.findViewById(android.R.id.text1)).setText("");
                            ((TextView) v.findViewById(android.R.id.text1))
                                    .setHint(getItem(getCount()).second);
                        } else {
                            ((TextView) v.findViewById(android.R.id.text1))
                                    .setText(getItem(position).second);
                        }
                        return v;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        // Override to display the resource id of the second
                        // field.
                        View v = super.getDropDownView(position, convertView, parent);
                        ((TextView) v.findViewById(android.R.id.text1)).setText(getItem(position).second);
                        return v;
                    }

                    // With the three list entries this returns 2, which hides the trailing hint
                    // from the dropdown.
                    @Override
                    public int getCount() {
                        // We display the hint item, but do not return it's
                        // count.
                        return super.getCount() - 1;
                    }
                };

        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderAdapter.addAll(sGenderList);
        mGenderSpinner.setAdapter(genderAdapter);
        // getCount is 2 here, the index of the hint entry, so the spinner starts on the hint and
        // no real gender is preselected.
        mGenderSpinner.setSelection(mGenderSpinner.getCount());
        mGenderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into sGenderList, and first is the value resource, so
                // the request receives the server value rather than the shown label.
                mUserRequest.setGender(getResources().getString(
                        sGenderList.get(position).first));
                mDoneButton.setEnabled(mUserRequest.isValid(getApplicationContext()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder input = new AlertDialog.Builder(this);
        switch (v.getId()) {
            case R.id.login_profile_complete:

                // Repeats the validity check the button's enabled state already reflects, and also
                // guards against a null request.
                if (mUserRequest != null && mUserRequest.isValid(getApplicationContext())) {

                    // Metric is stored only when the weight contains the kg unit and the height
                    // contains the cm unit; any other combination, mixed ones included, stores
                    // imperial.
                    if (mUserRequest.getWeight().contains(getResources().getString(
                            R.string.lifelog_setup_profile_unit_kg))
                            && mUserRequest.getHeight().contains(
                                    getResources().getString(R.string.lifelog_setup_profile_unit_cm))) {
                        SharedPreferencesHelper.setImperialUnitsSetting(this, false);
                    } else {
                        SharedPreferencesHelper.setImperialUnitsSetting(this, true);
                    }

                    // The progress dialog cannot be cancelled and stays up until onLoginComplete
                    // dismisses it.
                    showProgressDialog(this);
                    LoginHandler.registerUser(mUserRequest, getApplicationContext());
                }

                break;
            case R.id.login_profile_username:
                // The name dialog is prefilled with the current text, and OK writes the edit to
                // both the label and the request.
                final EditText nameInput = new EditText(this);
                nameInput.setText(mNameField.getText());
                input.setTitle(R.string.lifelog_setup_profile_name)
                        .setView(nameInput)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mNameField.setText(nameInput.getText().toString());
                                mUserRequest.setUsername(nameInput.getText().toString());
                                mDoneButton.setEnabled(mUserRequest.isValid(getApplicationContext()));
                            }
                        }).show();
                break;
            case R.id.login_profile_date:
                // Opens at the stored date; the listener's month is already 0-based, so it is
                // stored directly rather than through setDate's conversion.
                DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(
                                    DatePicker view,
                                    int year,
                                    int month,
                                    int dayOfMonth) {
                                Calendar cal = Calendar.getInstance();
                                cal.set(year, month, dayOfMonth);
                                mDateField.setText(TimeUtils.getDate(cal));
                                mYear = year;
                                mMonth = month;
                                mDay = dayOfMonth;
                                mUserRequest.setBirthday(TimeUtils.getDate(cal,
                                        Locale.US));
                                mDoneButton
                                        .setEnabled(mUserRequest
                                                .isValid(getApplicationContext()));
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.setTitle(R.string.lifelog_setup_profile_date_txt);
                datePickerDialog.show();
                break;
            case R.id.login_profile_gender:
                // Offers the same two values as the spinner through UIHelper's picker, and the
                // chosen value string goes straight into the request.
                String femaleValue = getResources().getString(
                        R.string.lifelog_setup_profile_gender_female_value);
                String maleValue = getResources().getString(
                        R.string.lifelog_setup_profile_gender_male_value);
                String female = getResources().getString(
                        R.string.lifelog_setup_profile_gender_female_txt);
                String male = getResources().getString(
                        R.string.lifelog_setup_profile_gender_male_txt);
                UIHelper.displayValuePicker(this,
                        mGenderSpinner,
                        1,
                        0,
                        R.string.lifelog_setup_profile_gender_txt,
                        new String[] {
                                female,
                                male
                        },
                        new String[] {
                                femaleValue,
                                maleValue
                        }, null,
                        new UIHelper.ValueChanged() {
                            @Override
                            public void onValueChanged(String value) {
                                mUserRequest.setGender(value);
                                mDoneButton.setEnabled(mUserRequest.isValid(getApplicationContext()));
                            }
                        });

                break;
            case R.id.login_profile_height_button:
                // The isFinishing check avoids a fragment transaction on a closing activity, and
                // the tag lookup stops a second picker from opening while one is already shown.
                if (!isFinishing()) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    if (getFragmentManager().findFragmentByTag("measurements_dialog") == null) {
                        // Measurement type 0 requests height, the case onValueSelected handles
                        // first; the picker opens at the current height string and in the last
                        // unit system used.
                        DoublePickerDialogFragment newFragment = DoublePickerDialogFragment.newInstance(
                                mUserRequest.getHeight(),
                                null, 0, mUnitType, false, this);
                        newFragment.show(ft, "measurements_dialog");
                    }
                }
                break;
            case R.id.login_profile_weight_button:
                if (!isFinishing()) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    if (getFragmentManager().findFragmentByTag("measurements_dialog") == null) {
                        // Measurement type 1 requests weight and shares the same fragment tag, so
                        // height and weight pickers never stack.
                        DoublePickerDialogFragment newFragment = DoublePickerDialogFragment.newInstance(
                                mUserRequest.getWeight(),
                                null, 1, mUnitType, false, this);
                        newFragment.show(ft, "measurements_dialog");
                    }
                }
                break;

        }
    }

    /**
     * Passing the context only matters the first time, because later calls reuse the existing
     * dialog.
     */
    private void showProgressDialog(Context context) {
        if (mProgress == null) {
            mProgress = new ProgressDialog(context);
            mProgress.setCancelable(false);
            mProgress.setMessage(getResources().getString(
                    R.string.settings_profile_account_creating_text));
        }
        mProgress.show();
    }

    private void dismissProgressDialog() {
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes an OK result from a started activity back to this screen's caller and closes this
        // screen.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtils.initAndTrackPageView(getApplicationContext(),
                CreateProfileActivity.class.getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops LoginHandler from calling back into a destroyed activity.
        LoginHandler.removeLoginListener(this);
    }

    @Override
    public void onValueSelected(String value, int measurementType, int units, boolean ok,
            boolean useDefaultStride) {
        // A cancelled picker (ok false) leaves the request, the labels and the unit system
        // untouched.
        if (ok) {
            mUnitType = units;
            String measurementUnit = "";
            if (measurementType == 0) {

                // Metric height gets the cm unit appended; imperial height is stored exactly as
                // the picker formatted it, with nothing appended.
                if (units == 0) {
                    measurementUnit = getResources().getString(R.string.lifelog_setup_profile_unit_cm);
                }
                mHeightButton.setText(value + measurementUnit);
                mUserRequest.setHeight(value + measurementUnit);
                mDoneButton.setEnabled(mUserRequest.isValid(getApplicationContext()));

            } else if (measurementType == 1) {
                String weightUnit;
                // Units 1 appends the lbs unit and anything else appends kg; the done click later
                // relies on this suffix to choose the unit setting.
                if (units == 1) {
                    weightUnit = getResources().getString(R.string.lifelog_setup_profile_unit_lbs);
                } else {
                    weightUnit = getResources().getString(R.string.lifelog_setup_profile_unit_kg);
                }
                mWeightButton.setText(value + weightUnit);
                mUserRequest.setWeight(value + weightUnit);
                mDoneButton.setEnabled(mUserRequest.isValid(getApplicationContext()));
            }
            // Remembers the unit system just used so that the next picker opens in it.
            mUnitType = units;
        }
    }

    @Override
    public void onLoginComplete(boolean success, ServerError error) {
        // Dismissed first so that neither success nor failure leaves the blocking dialog up.
        dismissProgressDialog();
        // Success opens the timeline and finishes this screen with RESULT_OK; a failure with a
        // null error only removes the progress dialog.
        if (success) {
            setResult(CreateProfileActivity.RESULT_OK);
            Intent intent = new Intent(this, TimelineActivity.class);
            startActivity(intent);
            finish();
        } else if (error != null) {
            // A taken username gets a dialog that merely closes, so the user can edit the name and
            // retry; other errors use the finishing variant.
            if (409 == error.getCode() && ERROR_DUPLICATE_USER.equals(error.getError())) {
                handleError(R.string.lifelog_setup_general_error_title,
                        R.string.lifelog_setup_user_name_taken_error_message,
                        false, "errorCode : " + error.getCode()
                                + " errorMessage : " + error.getError());
            } else {
                handleError(R.string.lifelog_setup_general_error_title,
                        R.string.lifelog_setup_general_error_message,
                        true, "errorCode : " + error.getCode()
                                + " errorMessage : " + error.getError());
            }
        }
    }

    @Override
    public void onApiObsolete() {
        // An obsolete API leads to the update screen instead of this flow.
        Intent intent = new Intent(this, UpdateAPIActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * With finish set, the OK button logs out and closes with RESULT_OK; otherwise it only
     * dismisses the dialog. While paused the builder is kept for onResume.
     */
    private void handleError(final int title, final int message, final boolean finish,
            final String analyticsMessage) {
        mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finish) {
                            LoginHandler.logout(getApplicationContext(), false);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
        if (!mIsPaused) {
            mBuilder.show();
            mBuilder = null;
        }
        // The analytics event and log line are sent when the error is handled, even if the dialog
        // itself is deferred.
        GoogleAnalyticsManager ga = GoogleAnalyticsFactory.getManager(getApplicationContext(),
                AnalyticsAccountType.CLIENT);

        Event event = EventFactory.createEvent(EventCategory.AUTHENTICATION, EventAction.ERROR, mProvider);
        ga.pushEvent(event);
        Logger.toAnalytics("[Login Error] @LoginMethod : " + mProvider + " @result : " + analyticsMessage);
    }
}
