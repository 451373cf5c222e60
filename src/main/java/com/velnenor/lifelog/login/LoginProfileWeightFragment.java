/*
 * Turns an incoming weight string into kilograms or pounds on the LoginProfileBaseFragment it
 * extends, using only a primary value. onCreate sets the title and description, picks the unit
 * system and value through the base setters, then registers a pounds entry added with true and a
 * kilograms entry added with false, the same value setImperial receives for each system. onStart
 * only reports the screen view to analytics.
 */
package com.velnenor.lifelog.login;

import android.content.res.Resources;
import android.os.Bundle;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.utils.ImperialUnitHelpers;

/**
 * Fragment for choosing weight in profiles.
 */
public class LoginProfileWeightFragment extends LoginProfileBaseFragment {
    /**
     * Key for the unit system used only when the incoming weight is neither an SI nor an imperial
     * measurement.
     */
    private static final String ARG_DEFAULT_TO_IMPERIAL = "default_to_imperial";

    /**
     * Creates instance of the fragment for choosing weight
     *
     * @param inputValueWithUnit The current weight including its unit, or null
     * @param defaultToImperial Whether the imperial system should be default if no weight is provided
     * @return Fragment
     */
    public static LoginProfileWeightFragment createInstance(String inputValueWithUnit,
            boolean defaultToImperial) {
        LoginProfileWeightFragment fragment = new LoginProfileWeightFragment();
        final Bundle args = new Bundle();
        args.putString("input_value_unit", inputValueWithUnit);
        // Stored under the same "input_state" key that the gender fragment uses for its state
        // code, here with 12.
        args.putInt("input_state", 12);
        args.putBoolean(ARG_DEFAULT_TO_IMPERIAL, defaultToImperial);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Resources res = getResources();
        setTitle(res.getString(R.string.profile_creation_weight_title));
        setDescription(res.getString(R.string.profile_creation_weight_explanation));
        final Bundle args = getArguments();
        final String valueWithUnit = args.getString("input_value_unit");
        // SI branch: "72 kg" becomes "72" after removing "kg" and trimming.
        if (ImperialUnitHelpers.isSIWeightMeasurement(valueWithUnit)) {
            setImperial(false);
            setPrimaryValue(valueWithUnit.replace("kg", "").trim());
            setSecondaryValue(null);
        } else if (ImperialUnitHelpers.isImperialWeightMeasurement(valueWithUnit)) {
            setImperial(true);
            // Imperial branch: "160 lbs" becomes "160"; weight never has a secondary value.
            setPrimaryValue(valueWithUnit.replace("lbs", "").trim());
            setSecondaryValue(null);
        } else {
            // An unrecognised value leaves the value null and takes the unit system from the
            // argument, false when the argument is absent.
            setImperial(args.getBoolean(ARG_DEFAULT_TO_IMPERIAL, false));
            setPrimaryValue(null);
            setSecondaryValue(null);
        }
        // Both entries share the same input views and hint string; they differ only in the
        // resource ranges and unit strings.
        addToList(new EditData(res.getInteger(R.integer.profile_min_weight_lbs_unit),
                res.getInteger(R.integer.profile_max_weight_lbs_unit), R.string.unit_pound,
                R.string.lifelog_setup_profile_unit_lbs, R.string.profile_creation_input_hint_weight,
                R.id.login_profilecommon_body_input_unit, R.id.login_profilecommon_body_input),
                true);

        addToList(new EditData(res.getInteger(R.integer.profile_min_weight_kg_unit),
                res.getInteger(R.integer.profile_max_weight_kg_unit),
                R.string.lifelog_setup_profile_weight_unit, R.string.lifelog_setup_profile_unit_kg,
                R.string.profile_creation_input_hint_weight,
                R.id.login_profilecommon_body_input_unit, R.id.login_profilecommon_body_input),
                false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.CREATE_PROFILE_WEIGHT_VIEW)
                .reportEvents();
    }
}
