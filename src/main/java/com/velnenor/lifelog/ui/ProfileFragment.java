/*
 * Shows and edits the signed-in user's profile (name, gender, birthday, weight, height, walking
 * and running stride, linked sign-in accounts) as a preference screen, plus logout and account
 * deletion. Edits are written to local user preferences first, the cached User is then reloaded
 * from those preferences, and the changed field alone is sent to the server in a UserRequest
 * through DataRetriever. Numeric values are picked in a DoublePickerDialogFragment tagged
 * "measurements_dialog", which reports back to the hosting SettingsActivity; that activity calls
 * the public update methods here. Registration for logout callbacks and shared-preference changes
 * is added in onResume and removed in onPause.
 */
package com.velnenor.lifelog.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.model.AccountType;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsManager;
import com.velnenor.lifelog.debug.DebugUtils;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.login.LinkAccountActivity;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.Connections;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.UserRequest;
import com.velnenor.lifelog.service.DataRetriever;
import com.velnenor.lifelog.service.LoginHandler;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Preference screen controller; it receives clicks for ordinary preferences, separate text-area
 * and image-area clicks from the two stride rows, logout completion, and shared-preference
 * changes.
 */
public class ProfileFragment extends PreferenceFragment implements LoginHandler.LogoutListener,
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener,
        TextAndImageButtonPreference.OnMultiPreferenceClickListener {

    /**
     * Key of the category that holds both connection rows; used to drop the second row when it has
     * nothing to show.
     */
    private static final String KEY_PREF_CATEGORY_CONNECTIONS = "pref_key_profile_category_connections";
    private static final String KEY_PROFILE_NAME = "profile_name";
    private static final String KEY_PROFILE_CONNECTION_FIRST = "profile_connection_first";
    private static final String KEY_PROFILE_CONNECTION_SECOND = "profile_connection_second";
    private static final String KEY_PROFILE_DELETE = "profile_delete";
    private static final String KEY_PROFILE_LOGOUT = "profile_logout";
    private static final String KEY_PROFILE_GENDER = "profile_gender";
    private static final String KEY_PROFILE_BIRTHDAY = "profile_birthday";
    private static final String KEY_PROFILE_WEIGHT = "profile_weight";
    private static final String KEY_PROFILE_HEIGHT = "profile_height";
    private static final String KEY_PROFILE_WALK_STRIDE = "profile_walk_stride";
    private static final String KEY_PROFILE_RUN_STRIDE = "profile_run_stride";
    /**
     * Application context taken in onCreate, so preference helpers do not hold on to the activity.
     */
    private Context mContext;
    /**
     * Cached user read from local preferences; every write path reloads it through updateUser so
     * summaries and the unit check see the new value.
     */
    private User mUser = null;
    private Preference mNamePreference;
    private Preference mGenderPreference;
    private Preference mAuthenticatorsPreferenceFirst;
    private Preference mAuthenticatorsPreferenceSecond;
    private Preference mBirthdayPreference;
    private Preference mWeightPreference;
    private Preference mHeightPreference;
    /**
     * Stride rows report two click areas: the text opens the stride picker, the image opens an
     * explanation dialog.
     */
    private TextAndImageButtonPreference mWalkStridePreference;
    private TextAndImageButtonPreference mRunStridePreference;

    /**
     * Created on first account deletion and reused; dismissed in onLogoutComplete.
     */
    private ProgressDialog mProgress;

    /**
     * Update user height.
     *
     * @param height New height to submit.
     */
    public void updateHeight(String height) {
        // Stores the value locally before reloading the cache, so mUser and isImperiaUnits read
        // the new height.
        UserSharedPreferencesHelper.setUserHeight(mContext, height);
        updateUser();

        UserRequest user = new UserRequest();
        user.setHeight(height);

        // Sends a request with only the height set, so the server receives just this field.
        DataRetriever dr = new DataRetriever(getActivity().getApplicationContext());
        dr.putUserInfo(user);

        mHeightPreference.setSummary(height);
        mHeightPreference.setEnabled(true);
        // Recomputes the imperial setting because the entered height may be in a different unit
        // from before.
        SharedPreferencesHelper.setImperialUnitsSetting(mContext, isImperiaUnits(mUser));
    }

    /**
     * Update user weight.
     *
     * @param weight New weight to submit.
     */
    public void updateWeight(String weight) {
        // Same order as updateHeight: local write, cache reload, server update, summary, unit flag
        // recompute.
        UserSharedPreferencesHelper.setUserWeight(mContext, weight);
        updateUser();

        UserRequest user = new UserRequest();
        user.setWeight(weight);

        DataRetriever dr = new DataRetriever(getActivity().getApplicationContext());
        dr.putUserInfo(user);

        mWeightPreference.setSummary(weight);
        mWeightPreference.setEnabled(true);
        SharedPreferencesHelper.setImperialUnitsSetting(mContext, isImperiaUnits(mUser));
    }

    /**
     * Update user object and refresh user info.
     */
    public void updateUserAndRefresh() {
        // Public entry for the host activity; rereads the user and rebuilds every summary and
        // connection row.
        mUser = UserSharedPreferencesHelper.getUser(mContext, true);
        refreshUserInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the custom action-bar view while this screen is shown.
        setupActionBar();
        mContext = getActivity().getApplicationContext();
        addPreferencesFromResource(R.xml.profile_settings_view);
        // The user must be loaded before initialize, since initialize ends in refreshUserInfo,
        // which reads mUser.
        mUser = UserSharedPreferencesHelper.getUser(mContext, true);
        // The host must be SettingsActivity; the cast throws otherwise. The fragment id is handed
        // to it so it can find this fragment and call the update methods.
        SettingsActivity settingsactiv= (SettingsActivity) getActivity();
        settingsactiv.setProfileFragmentId(getId());
        initialize();
    }

    private void initialize() {
        String account;

        // Picks the account name shown in the delete summary: Google text only for the Google
        // authenticator, the other account text for anything else, including no authenticator.
        Authenticator authenticator = SharedPreferencesHelper
                .getAuthenticator(getActivity());
        if (Authenticator.GOOGLE.equals(authenticator)) {
            account = getString(R.string
                    .lifelog_setup_profile_account_type_google);
        } else {
            account = getString(R.string
                    .lifelog_setup_profile_account_type_snei);
        }

        mNamePreference = findPreference(KEY_PROFILE_NAME);
        Preference deletePreference = findPreference(KEY_PROFILE_DELETE);
        deletePreference.setSummary(getString(
                R.string.settings_profile_account_delete_desc, account));
        deletePreference.setOnPreferenceClickListener(this);

        Preference logoutPreference = findPreference(KEY_PROFILE_LOGOUT);
        logoutPreference.setOnPreferenceClickListener(this);

        mAuthenticatorsPreferenceFirst = findPreference(KEY_PROFILE_CONNECTION_FIRST);
        mAuthenticatorsPreferenceSecond = findPreference(KEY_PROFILE_CONNECTION_SECOND);

        SwitchPreference fahrenheitPreference =
                (SwitchPreference)findPreference("profile_temperature_fahrenheit");
        // The Fahrenheit switch defaults to on only when the device locale is exactly US English.
        fahrenheitPreference.setDefaultValue(Locale.getDefault().equals(Locale.US));
        PreferenceManager.setDefaultValues(mContext, R.xml.profile_fragment_view, false);

        //Personal Info
        mGenderPreference = findPreference(KEY_PROFILE_GENDER);
        mGenderPreference.setOnPreferenceClickListener(this);
        mBirthdayPreference = findPreference(KEY_PROFILE_BIRTHDAY);
        mBirthdayPreference.setOnPreferenceClickListener(this);
        mWeightPreference = findPreference(KEY_PROFILE_WEIGHT);
        mWeightPreference.setOnPreferenceClickListener(this);
        mHeightPreference = findPreference(KEY_PROFILE_HEIGHT);
        mHeightPreference.setOnPreferenceClickListener(this);
        mWalkStridePreference = (TextAndImageButtonPreference)
                findPreference(KEY_PROFILE_WALK_STRIDE);
        mWalkStridePreference.setMultiPreferenceListener(this);
        mRunStridePreference = (TextAndImageButtonPreference)
                findPreference(KEY_PROFILE_RUN_STRIDE);
        mRunStridePreference.setMultiPreferenceListener(this);
        // Fills in all summaries once the preference fields are bound; they must be bound first or
        // refreshUserInfo would dereference nulls.
        refreshUserInfo();
        super.onStart();
    }

    /**
     * Sets title and icon only for GOOGLE and SNEI; for any other type the row keeps its current
     * title and icon, and only the summary is cleared.
     */
    private void setTitleAndIcon(AccountType accountType, Preference authPref) {
        if (accountType == AccountType.GOOGLE) {
            authPref.setTitle(R.string.lifelog_setup_profile_account_type_google);
            authPref.setIcon(R.drawable.ic_list_google_account);
        } else if (accountType == AccountType.SNEI) {
            authPref.setTitle(R.string.lifelog_setup_profile_account_type_snei);
            authPref.setIcon(R.drawable.ic_list_snei_account);
        }
        authPref.setSummary(null);
    }

    /**
     * Rebuilds every summary from the cached mUser without rereading preferences, so a caller that
     * changed stored data must call updateUser first.
     */
    private void refreshUserInfo() {
        mNamePreference.setTitle(mUser.getUsername());
        String genderSummary;
        // Any gender other than MALE, including null, is shown as female.
        if (mUser.getGender() == UserProfileContract.Gender.MALE) {
            genderSummary = getResources().getString(
                    R.string.lifelog_setup_profile_gender_male_txt);
        } else {
            genderSummary = getResources().getString(
                    R.string.lifelog_setup_profile_gender_female_txt);
        }

        mGenderPreference.setSummary(genderSummary);
        mBirthdayPreference.setSummary(mUser.getBirthday() != null ? mUser.getBirthday().toString() : null);
        mWeightPreference.setSummary(PresentationHelper.getUserWeightWithUnit(mContext, mUser));
        mHeightPreference.setSummary(PresentationHelper.getUserHeightWithUnit(mContext, mUser));
        // A stride of zero or less means automatic; updateStride stores "-1 cm" for that case, so
        // it lands here.
        if (mUser.getWalkStepLength() > 0) {
            mWalkStridePreference.setSummary(PresentationHelper.getUserWalkStepLengthUnit(mContext, mUser));
        } else {
            mWalkStridePreference.setSummary(getResources().getString(
                    R.string.stride_length_automatic));
        }
        if (mUser.getRunningStepLength() > 0) {
            mRunStridePreference.setSummary(PresentationHelper.getUserRunStepLengthUnit(mContext, mUser));
        } else {
            mRunStridePreference.setSummary(getResources().getString(
                    R.string.stride_length_automatic));
        }

        // Connection rows: with exactly one connection, an SNEI account gets a second row offering
        // to link Google, and any other account drops the second row. With zero connections
        // nothing changes, and with several, index 0 fills the first row and every later index
        // overwrites the second.
        Connections[] connections = mUser.getConnections();
        if (connections.length == 1) {
            //Only one authentication account is connected
            Connections connection = connections[0];
            AccountType accountType = Authenticator.translate(
                    connection.getProvider());
            if (accountType == AccountType.SNEI) {
                //SNEI authentication, offer linking a Google account
                setTitleAndIcon(accountType, mAuthenticatorsPreferenceFirst);
                // The second row gets the link title, which onPreferenceClick matches to launch
                // LinkAccountActivity.
                mAuthenticatorsPreferenceSecond
                        .setTitle(R.string.settings_profile_link_google_account_title);
                mAuthenticatorsPreferenceSecond
                        .setSummary(R.string.settings_profile_link_google_account_summary);

                mAuthenticatorsPreferenceSecond
                        .setOnPreferenceClickListener(this);
            } else {
                //Other authentication, remove the 2nd account setting
                setTitleAndIcon(accountType, mAuthenticatorsPreferenceFirst);

                PreferenceCategory preferenceCategory =
                        (PreferenceCategory) findPreference(KEY_PREF_CATEGORY_CONNECTIONS);
                // Removing the row from its category hides it; the listener is cleared as well so
                // the detached row no longer calls back.
                preferenceCategory.removePreference(mAuthenticatorsPreferenceSecond);

                mAuthenticatorsPreferenceSecond.setOnPreferenceClickListener(null);
            }
        } else {
            for (int i = 0; i < connections.length; i++) {
                Preference authPref;
                if (i == 0) {
                    authPref = mAuthenticatorsPreferenceFirst;
                } else {
                    authPref = mAuthenticatorsPreferenceSecond;
                }
                Connections con = connections[i];
                AccountType accountType = Authenticator.translate(con.getProvider());
                setTitleAndIcon(accountType, authPref);
            }
        }
    }

    /**
     * Empty text is not a stride, and any hyphen marks the automatic value "-1 cm", which also
     * counts as invalid.
     */
    private boolean isValidStepLength(String stepLength) {
        return !TextUtils.isEmpty(stepLength) && !stepLength.contains("-");
    }

    private void setupActionBar() {
        Activity activity = getActivity();
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    /**
     * Any stored preference change refreshes the whole screen rather than the single key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        refreshUserInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logout and preference listeners are registered only while resumed and removed in
        // onPause, so callbacks never reach a paused fragment.
        LoginHandler.addLogoutListener(this);
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LoginHandler.removeLogoutListener(this);
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Dispatches on the clicked preference's title resource, not its key; an unmatched title, or
     * an open measurements dialog, returns false so the click is not consumed.
     */
    @Override
    public boolean onPreferenceClick(final Preference preference) {
        final DataRetriever retriever = new DataRetriever(getActivity().getApplicationContext());
        switch (preference.getTitleRes()) {
            case R.string.option_menu_logout: {
                //There is no undo for the logout, what so ever.
                Context appContext = getActivity().getApplicationContext();
                LoginHandler.logout(appContext, false);

                //Send event to analytics server.
                Event event = EventFactory.createEvent(EventCategory.INTERACTABLE,
                        EventAction.CLICK, EventLabel.LOG_OUT_OPTION_BUTTON);
                GoogleAnalyticsManager ga = GoogleAnalyticsFactory
                        .getManager(appContext, AnalyticsAccountType.CLIENT);
                ga.pushEvent(event);

                DebugUtils.clearCurrentDebugServerUrl(appContext);
                break;
            }
            // Account deletion first asks for confirmation; only the positive button starts it.
            case R.string.settings_profile_clear_all_log_title: {
                //Call the AlertDialog and then ask for deletion from backend
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.settings_profile_clear_all_log_title)
                        .setPositiveButton(R.string.bookmark_delete_button, new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Skip the deletion during monkey tests
                                        if (!ActivityManager.isUserAMonkey()) {
                                            // Progress appears before the deletion request and is
                                            // dismissed in onLogoutComplete.
                                            showProgressDialog(getActivity());
                                            LoginHandler.deleteAccount(
                                                    getActivity().getApplicationContext());
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.cancel_button, null);
                builder.show();
                break;
            }
            case R.string.lifelog_setup_profile_date_txt: {
                // Disabled while the picker is open so a second tap cannot open another; the
                // dismiss listener enables it again.
                preference.setEnabled(false);
                String birthDayString = mUser.getBirthday() != null ? mUser.getBirthday().toString() : null;
                // Without a stored birthday, the picker opens on a fixed fallback date.
                if (TextUtils.isEmpty(birthDayString)) {
                    birthDayString = "2014-01-01";
                }
                // Expects year-month-day text joined by hyphens; fewer than three parts or
                // non-numeric parts throw.
                String[] birth = birthDayString.split("-");
                final int year = Integer.parseInt(birth[0]);
                // Calendar and DatePicker count months from 0, so the stored month is lowered by
                // one: stored 05 becomes 4, and onDateSet reports the same 4 back.
                final int month = Integer.parseInt(birth[1]) - 1;
                final int day = Integer.parseInt(birth[2]);
                DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int yearOf,
                                    int monthOfYear, int dayOfMonth) {
                                // Writes nothing when the user confirms the same date that was
                                // shown.
                                if (yearOf != year || monthOfYear != month
                                        || dayOfMonth != day) {
                                     Calendar cal = Calendar.getInstance();
                                     cal.set(yearOf, monthOfYear, dayOfMonth);
                                     // The picked date goes through the server time conversion
                                     // before formatting, and that string is used both for local
                                     // storage and for the request.
                                     String dateString = TimeUtils.getDate(TimeUtils
                                            .parseToServerTime(cal.getTimeInMillis()));
                                     mBirthdayPreference.setSummary(dateString);
                                     UserSharedPreferencesHelper
                                             .setUserValidatedBirthday(mContext, dateString);

                                     UserRequest user = new UserRequest();
                                     user.setBirthday(dateString);
                                     updateUser();

                                     retriever.putUserInfo(user);
                                }
                            }
                        }, year, month, day);
                // Upper bound is the current moment, so no future birthday can be chosen.
                dialog.getDatePicker().setMaxDate(new Date().getTime());
                dialog.show();

                // Attached after show; it still fires on any later dismiss, whether by set or
                // cancel.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        preference.setEnabled(true);
                    }
                });
                break;
            }
            case R.string.lifelog_link_google_account_title:
            // Both link titles open the linking screen, but only while the activity is alive and
            // not finishing.
            case R.string.settings_profile_link_google_account_title: {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity.getApplicationContext(),
                            LinkAccountActivity.class);
                    activity.startActivityForResult(intent, 0);
                }

                break;
            }
            case R.string.settings_profile_sen_gender: {
                // Disabled while the value picker is open so repeated taps cannot stack pickers.
                preference.setEnabled(false);
                final String femaleValue = getResources().getString(
                        R.string.lifelog_setup_profile_gender_female_value);
                final String maleValue = getResources().getString(
                        R.string.lifelog_setup_profile_gender_male_value);
                String female = getResources().getString(
                        R.string.lifelog_setup_profile_gender_female_txt);
                String male = getResources().getString(
                        R.string.lifelog_setup_profile_gender_male_txt);
                final int initialGender;
                // The current gender enum name is compared, ignoring case, with the male value
                // string; anything else starts the picker on female.
                if (mUser.getGender().name().equalsIgnoreCase(maleValue)) {
                    initialGender = UserProfileContract.Gender.MALE.ordinal();
                } else {
                    initialGender = UserProfileContract.Gender.FEMALE.ordinal();
                }
                UIHelper.displayValuePicker(getActivity(), preference, 1,
                        initialGender, R.string.lifelog_setup_profile_gender_txt,
                        new String[] {
                            male,
                            female
                        },
                        new String[]{
                                maleValue,
                                femaleValue
                        }, null, new UIHelper.ValueChanged() {
                            @Override
                            public void onValueChanged(String value) {
                                int gender;
                                if (value.equalsIgnoreCase(maleValue)) {
                                    gender = UserProfileContract.Gender.MALE.ordinal();
                                } else {
                                    gender = UserProfileContract.Gender.FEMALE.ordinal();
                                }
                                // Only a changed choice is stored, reloaded into mUser and sent to
                                // the server; choosing the current gender does nothing.
                                if (gender != initialGender) {
                                    UserSharedPreferencesHelper.setUserGender(mContext, value);
                                    updateUser();

                                    UserRequest user = new UserRequest();
                                    user.setGender(value);
                                    retriever.putUserInfo(user);
                                }
                            }
                        });
                break;
            }
            case R.string.settings_profile_lifelog_weight: {
                // The picker unit follows the stored imperial setting, SI otherwise.
                int unitType = UserProfileContract.UnitSystem.SI.ordinal();
                if (SharedPreferencesHelper.isImperialUnitsSetting(mContext)) {
                    unitType = UserProfileContract.UnitSystem.IMPERIAL.ordinal();
                }

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Only one measurements dialog may exist; if one with that tag is already shown,
                // this click is refused.
                Fragment fragment = fragmentManager.findFragmentByTag("measurements_dialog");
                if (fragment != null) {
                    return false;
                }
                // Type 1 is passed for weight; the current weight with its unit is the initial
                // value and there is no default value.
                DoublePickerDialogFragment newFragment =
                        DoublePickerDialogFragment.newInstance(
                                PresentationHelper.getUserWeightWithUnit(mContext, mUser), null, 1, unitType, false,
                                (SettingsActivity) getActivity());
                newFragment.show(ft, "measurements_dialog");
                break;
            }
            case R.string.settings_profile_lifelog_height: {
                int unitType = UserProfileContract.UnitSystem.SI.ordinal();
                if (SharedPreferencesHelper.isImperialUnitsSetting(mContext)) {
                    unitType = UserProfileContract.UnitSystem.IMPERIAL.ordinal();
                }

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment fragment = fragmentManager.findFragmentByTag("measurements_dialog");
                if (fragment != null) {
                    return false;
                }
                // Type 0 is passed for height; otherwise identical to the weight branch.
                DoublePickerDialogFragment newFragment =
                        DoublePickerDialogFragment.newInstance(
                                PresentationHelper.getUserHeightWithUnit(mContext, mUser), null, 0, unitType, false,
                                (SettingsActivity) getActivity());
                newFragment.show(ft, "measurements_dialog");
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    private void showProgressDialog(Context context) {
        // Built once with the fragment's first context and reused; not cancelable, so the user
        // must wait for completion.
        if (mProgress == null) {
            mProgress = new ProgressDialog(context);
            mProgress.setCancelable(false);
            mProgress.setMessage(getResources().getString(
                    R.string.settings_profile_account_delete_text));
        }
        mProgress.show();
    }

    @Override
    public void onLogoutComplete(boolean launchLogin, boolean autoLogout) {
        if (mProgress != null) {
            mProgress.dismiss();
        }

        // Skipped if the fragment is detached or the host is already finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finishAffinity();
        }
    }

    /**
     * Opens the stride picker for type 3 (walking) or 2 (running) and reports true only when it
     * opened one; an existing measurements dialog leaves the click unconsumed.
     */
    @Override
    public boolean onTextAreaClick(int type) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("measurements_dialog");
        boolean consumed = false;
        if (fragment == null) {
            consumed = true;
            int unitType = UserProfileContract.UnitSystem.SI.ordinal();
            if (SharedPreferencesHelper.isImperialUnitsSetting(mContext)) {
                unitType = UserProfileContract.UnitSystem.IMPERIAL.ordinal();
            }
            String defaultValue = null;
            // Starts empty so an unknown type falls through as invalid, giving automatic mode with
            // a null default.
            String realValue = "";
            // 3 is the walking stride picker, 2 the running stride picker
            switch (type) {
                case 3:
                    realValue = UserSharedPreferencesHelper.
                            getUserWalkStepLength(getActivity().getApplicationContext());
                    defaultValue = UserSharedPreferencesHelper.
                            getUserDefaultWalkStepLength(getActivity().getApplicationContext());
                    break;
                case 2:
                    realValue = UserSharedPreferencesHelper.
                            getUserRunningStepLength(getActivity().getApplicationContext());
                    defaultValue = UserSharedPreferencesHelper.
                            getUserDefaultRunStepLength(getActivity().getApplicationContext());
                    break;
                default:
                    break;
            }
            boolean isAuto = false;
            String initialValue = realValue;
            // A missing or automatic stored stride opens the picker in automatic mode, seeded with
            // the computed default stride instead of "-1 cm".
            if (!isValidStepLength(realValue)) {
                isAuto = true;
                initialValue = defaultValue;
            }

            DoublePickerDialogFragment.newInstance(
                    initialValue, defaultValue, type, unitType, isAuto, (SettingsActivity) getActivity())
                    .show(ft, "measurements_dialog");
        }
        return consumed;
    }

    @Override
    public boolean onImageAreaClick(final View view) {
        // Explanation and calculation texts are joined with a blank line between them.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.stride_length_dialog_title)
                .setMessage(getResources().getString(R.string.stride_length_explanation_txt) +
                        "\n\n" + getResources().getString(R.string.stride_length_calculation_txt)
                        + "\n")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Enables the tapped image view again when the dialog closes, however it
                        // was closed.
                        view.setEnabled(true);
                    }
                })
                .show();
        return true;
    }

    /**
     * Update stride lengths.
     *
     * @param pref Stride value to submit.
     * @param type Stride picker type, 2 for running and 3 for walking.
     * @param isAuto true if auto option is used.
     */
    public void updateStride(String pref, int type, boolean isAuto) {
        // For type 2 or 3 only the matching stride is set on the request; any other type sends a
        // request with no field set.
        UserRequest user = new UserRequest();
        String stride = pref;
        switch (type) {
            case 2:
                if (isAuto) {
                    // Automatic mode stores "-1 cm", which isValidStepLength rejects and
                    // refreshUserInfo shows as automatic, while the summary gets the automatic
                    // text instead of the number.
                    stride = "-1 cm";
                    pref = getResources().getString(R.string.stride_length_automatic);
                }
                user.setRunningStepLength(stride);
                // Stored locally before updateUser so the reloaded mUser and the later unit check
                // see the new stride.
                UserSharedPreferencesHelper.setUserRunningStepLength(
                        getActivity().getApplicationContext(), stride);
                updateUser();
                mRunStridePreference.setSummary(pref);
                break;
            case 3:
                if (isAuto) {
                    stride = "-1 cm";
                    pref = getResources().getString(R.string.stride_length_automatic);
                }
                user.setWalkStepLength(stride);
                UserSharedPreferencesHelper.setUserWalkStepLength(
                        getActivity().getApplicationContext(), stride);
                updateUser();
                mWalkStridePreference.setSummary(pref);
                break;
            default:
                break;
        }

        DataRetriever dr = new DataRetriever(getActivity().getApplicationContext());
        dr.putUserInfo(user);
        // Recomputed after the stride is stored, since a stride entered without the cm text
        // switches the app to imperial.
        SharedPreferencesHelper.setImperialUnitsSetting(mContext, isImperiaUnits(mUser));
    }

    /**
     * Reloads the cached user from local preferences; every edit path calls it after writing so
     * later reads are current.
     */
    private void updateUser() {
        mUser = UserSharedPreferencesHelper.getUser(mContext, true);
    }

    /**
     * Imperial if the user's unit system is imperial, or if any non-automatic stride lacks the cm
     * text.
     */
    private boolean isImperiaUnits(User user) {
        Resources resource = getResources();
        // Starts from the user's unit system, then lets each valid stored stride turn the result
        // to imperial; automatic strides ("-1 cm") and empty ones are ignored. Example: SI user,
        // walking stride automatic, running stride text without the cm string gives true.
        boolean res = user.getUnitSystem() == UserProfileContract.UnitSystem.IMPERIAL;
        Context context = getActivity().getApplicationContext();
        String stride = UserSharedPreferencesHelper.getUserWalkStepLength(context);
        // A stride only counts if it is not empty and not automatic; one that lacks the cm text
        // makes the result true.
        if (isValidStepLength(stride)) {
            res = res || !(stride.contains(resource
                    .getString(R.string.lifelog_setup_profile_unit_cm)));
        }
        stride = UserSharedPreferencesHelper.getUserRunningStepLength(context);
        if (isValidStepLength(stride)) {
            res = res || !(stride.contains(resource
                    .getString(R.string.lifelog_setup_profile_unit_cm)));
        }
        return res;
    }
}
