/*
 * Shows the user's profile as a preference screen and writes edits back to the stored User.
 * onCreatePreferences loads the preferences XML and the User, then registers this fragment as
 * click listener for height, weight, both stride lengths and data export, and as change listener
 * for gender. onResume then fills each summary from the User. Clicks open dialogs from
 * PickerDialogHelper whose callbacks update the User, persist it and refresh the summaries. Export
 * first checks storage permission; if it is missing, the fragment asks through
 * RuntimePermissionActionHandler, which receives the result via onRequestPermissionsResult.
 */
package com.velnenor.lifelog.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.service.export.ExportUtils;
import com.velnenor.lifelog.ui.graph.PickerDialogHelper;
import com.velnenor.lifelog.utils.PresentationHelper;

/**
 * The fragment for showing and managing the user info.
 */
public class EditProfileFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Keys must match those in R.xml.profile_fragment_view, because onPreferenceClick and
     * onPreferenceChange switch on these same strings.
     */
    private static final String KEY_PROFILE_NAME = "profile_name";
    private static final String KEY_PROFILE_GENDER = "profile_gender";
    private static final String KEY_PROFILE_HEIGHT = "profile_height";
    private static final String KEY_PROFILE_WEIGHT = "profile_weight";
    public static final String KEY_PROFILE_WALK_STRIDE = "profile_walk_stride";
    public static final String KEY_PROFILE_RUN_STRIDE = "profile_run_stride";
    public static final String KEY_PROFILE_EXPORT_DATA = "profile_export_data";

    /**
     * Loaded once in onCreatePreferences and shared by every picker callback; each edit persists
     * it immediately.
     */
    private User mUser;

    // UI Components
    private Preference mNamePreference;
    private ListPreference mGenderPreference;
    private Preference mHeightPreference;
    private Preference mWeightPreference;
    private Preference mWalkStridePreference;
    private Preference mRunStridePreference;

    /**
     * Application context, used for the default values, for loading the User and for formatting
     * summaries.
     */
    private Context mContext;

    //Helper for run time permissions handling
    private final RuntimePermissionActionHandler mRuntimePermissionActionHandler = new RuntimePermissionActionHandler();


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Turns off any custom view in the hosting activity's action bar.
        setupActionBar();
        // Assigned before refreshUserInfo can run, since every summary is formatted with it.
        mContext = getActivity().getApplicationContext();
        addPreferencesFromResource(R.xml.profile_fragment_view);

        // Get User
        mUser = User.getUser(mContext, true);

        mNamePreference = findPreference(KEY_PROFILE_NAME);
        Preference exportData = findPreference(KEY_PROFILE_EXPORT_DATA);
        exportData.setOnPreferenceClickListener(this);

        // With readAgain false, defaults from the XML are applied only if they have not been
        // applied before.
        PreferenceManager.setDefaultValues(mContext,
                R.xml.profile_fragment_view, false);

        mGenderPreference = (ListPreference) findPreference(KEY_PROFILE_GENDER);
        // Gender alone uses a change listener, because a ListPreference picks its value itself;
        // the other fields open custom pickers on click.
        mGenderPreference.setOnPreferenceChangeListener(this);

        mWeightPreference = findPreference(KEY_PROFILE_WEIGHT);
        mWeightPreference.setOnPreferenceClickListener(this);

        mHeightPreference = findPreference(KEY_PROFILE_HEIGHT);
        mHeightPreference.setOnPreferenceClickListener(this);

        mWalkStridePreference = findPreference(KEY_PROFILE_WALK_STRIDE);
        mWalkStridePreference.setOnPreferenceClickListener(this);

        mRunStridePreference = findPreference(KEY_PROFILE_RUN_STRIDE);
        mRunStridePreference.setOnPreferenceClickListener(this);
    }

    /**
     * Needs onCreatePreferences to have run first, since it reads every preference field. Each
     * summary is formatted by PresentationHelper from the User object, not from the stored
     * preference value.
     */
    private void refreshUserInfo() {
        mNamePreference.setTitle(mUser.getUsername());
        mGenderPreference.setSummary(PresentationHelper.getUserGenderTitle(mContext, mUser));
        mWeightPreference.setSummary(PresentationHelper.getUserWeightWithUnit(mContext, mUser));
        mHeightPreference.setSummary(PresentationHelper.getUserHeightWithUnit(mContext, mUser));
        mWalkStridePreference.setSummary(PresentationHelper.getUserWalkStepLengthUnit(mContext, mUser));
        mRunStridePreference.setSummary(PresentationHelper.getUserRunStepLengthUnit(mContext, mUser));
    }

    private void setupActionBar() {
        Activity activity = getActivity();
        ActionBar ab = activity.getActionBar();
        if (ab != null) {
            ab.setDisplayShowCustomEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume keeps the summaries current after the user comes back from
        // another screen.
        refreshUserInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Unknown keys make this return false, so the default click handling continues.
        boolean handled = true;

        switch (preference.getKey()) {
            case KEY_PROFILE_HEIGHT:
                showHeightPicker();
                break;
            case KEY_PROFILE_WEIGHT:
                showWeightPicker();
                break;
            case KEY_PROFILE_WALK_STRIDE:
                showWalkStepLengthPicker();
                break;
            case KEY_PROFILE_RUN_STRIDE:
                showRunStepLengthPicker();
                break;
            case KEY_PROFILE_EXPORT_DATA:
                // With permission granted the dialog opens at once; otherwise the anonymous
                // ResultActionBase is handed to the handler, and its allowed() callback opens the
                // same dialog.
                if (RuntimePermissionsUtils.isUserDataExportPermissionsGranted(getContext())) {
                    //we have all permissions, just export
                    showExportDataDialog();
                } else {
                    //we do not have all necessary permissions, we need to request them
                    mRuntimePermissionActionHandler.requestRuntimePermission(this, new RuntimePermissionActionHandler.ResultActionBase() {
                        @Override
                        public void allowed() {
                            showExportDataDialog();
                        }
                    }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Shows number picker for height
     */
    private void showHeightPicker() {
        // The picker receives the current height and unit system. Its callback returns
        // centimetres, which are stored, persisted and then shown.
        final UserProfileContract.UnitSystem unitSystem = mUser.getUnitSystem();
        final float height = mUser.getHeight();
        PickerDialogHelper.showDistancePicker(getContext(), unitSystem, height,
                R.string.settings_profile_lifelog_height, new PickerDialogHelper.DistanceResultCallback() {
                    @Override
                    public void onSuccess(float distanceInCm) {
                        EditProfileFragment.this.mUser.setHeight(distanceInCm);
                        EditProfileFragment.this.mUser.persist();
                        refreshUserInfo();
                    }
                });
    }

    /**
     * Shows number picker for Walk Step Length
     */
    private void showWalkStepLengthPicker() {
        final UserProfileContract.UnitSystem unitSystem = mUser.getUnitSystem();
        // Same flow as height, for the walking stride length in centimetres.
        final float distance = mUser.getWalkStepLength();
        PickerDialogHelper.showDistancePicker(getContext(), unitSystem, distance,
                R.string.stride_length_list_item, new PickerDialogHelper.DistanceResultCallback() {
                    @Override
                    public void onSuccess(float distanceInCm) {
                        EditProfileFragment.this.mUser.setWalkStepLength(distanceInCm);
                        EditProfileFragment.this.mUser.persist();
                        refreshUserInfo();
                    }
                });
    }

    /**
     * Shows number picker for Running Step Length
     */
    private void showRunStepLengthPicker() {
        final UserProfileContract.UnitSystem unitSystem = mUser.getUnitSystem();
        // Same flow again, for the running stride length in centimetres.
        final float distance = mUser.getRunningStepLength();
        PickerDialogHelper.showDistancePicker(getContext(), unitSystem, distance,
                R.string.running_stride_length_list_item, new PickerDialogHelper.DistanceResultCallback() {
                    @Override
                    public void onSuccess(float distanceInCm) {
                        EditProfileFragment.this.mUser.setRunStepLength(distanceInCm);
                        EditProfileFragment.this.mUser.persist();
                        refreshUserInfo();
                    }
                });
    }

    /**
     * Shows number picker.
     */
    private void showWeightPicker() {
        final UserProfileContract.UnitSystem unitSystem = mUser.getUnitSystem();
        // The weight picker's callback gives kilograms, which are stored and persisted before the
        // summaries refresh.
        final float weight = mUser.getWeight();
        PickerDialogHelper.showWeightPicker(getContext(), unitSystem, weight, R.string.activity_weight,
                new PickerDialogHelper.WeightResultCallback() {
                    @Override
                    public void onSuccess(float pickedWeightInKg) {
                        EditProfileFragment.this.mUser.setWeight(pickedWeightInKg);
                        EditProfileFragment.this.mUser.persist();
                        refreshUserInfo();
                    }
                });
    }

    /**
     * Shows export data dialog and lets the user pick time range
     * for exporting the data.
     */
    private void showExportDataDialog() {
        // Passes the account creation date along with a callback whose onStarted shows a short
        // snackbar on the activity's content view.
        PickerDialogHelper.showExportDataDialog(getContext(), R.string.export_lifelog_data,
                mUser.getAccountCreatedDate(), new ExportUtils.ExportDataCallback() {
                    @Override
                    public void onStarted() {
                        Snackbar snackbar = Snackbar.make(
                                getActivity().findViewById(android.R.id.content),
                                R.string.export_data_snackbar_message, Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }
                });
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case KEY_PROFILE_GENDER:
                // Starts from the current gender, so a value that fails to parse or convert leaves
                // it unchanged, since any throwable is caught. For example, "1" parses to 1 and is
                // passed to Gender.fromValue.
                UserProfileContract.Gender gender = mUser.getGender();
                try {
                    int genderId = Integer.parseInt(newValue.toString());
                    gender = UserProfileContract.Gender.fromValue(genderId);
                } catch (Throwable e) {
                   // keep the current gender
                }
                mUser.setGender(gender);
                mUser.persist();
                refreshUserInfo();
                break;
            default:
                break;
        }
        // Returning true for every key lets the ListPreference store the new value.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Forwards the result to the handler so it can act on the request made from the export
        // click.
        mRuntimePermissionActionHandler.onRequestPermissionsResult(getActivity(), requestCode, permissions, grantResults);
    }
}
