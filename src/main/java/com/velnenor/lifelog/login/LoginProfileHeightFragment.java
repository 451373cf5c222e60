/*
 * Turns an incoming height string into either centimetres, or feet plus inches, on the
 * LoginProfileBaseFragment it extends. onCreate sets the title and description, the unit system
 * and up to two values through the base setters, then registers one EditData entry per unit with
 * addToList. The feet and inch entries are added with true and the centimetre entry with false,
 * the same value setImperial receives for each system. onStart only reports the screen view to
 * analytics.
 */
package com.velnenor.lifelog.login;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Pair;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.utils.ImperialUnitHelpers;

/**
 * Fragment for choosing height in profiles.
 */
public class LoginProfileHeightFragment extends LoginProfileBaseFragment {
    /**
     * Key for the unit system used only when the incoming height is neither an SI nor an imperial
     * measurement.
     */
    private static final String ARG_DEFAULT_TO_IMPERIAL = "default_to_imperial";

    /**
     * Creates instance of the fragment for choosing height
     *
     * @param inputValueWithUnit The current height including its unit, or null
     * @param defaultToImperial Whether the imperial system should be default if no height is provided
     * @return Fragment
     */
    public static LoginProfileHeightFragment createInstance(String inputValueWithUnit,
            boolean defaultToImperial) {
        LoginProfileHeightFragment fragment = new LoginProfileHeightFragment();
        final Bundle args = new Bundle();
        args.putString("input_value_unit", inputValueWithUnit);
        // Stored under the same "input_state" key that the gender fragment uses for its state
        // code, here with 13.
        args.putInt("input_state", 13);
        args.putBoolean(ARG_DEFAULT_TO_IMPERIAL, defaultToImperial);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Resources res = getResources();
        setTitle(res.getString(R.string.profile_creation_height_title));
        setDescription(res.getString(R.string.profile_creation_height_explanation));
        final Bundle args = getArguments();
        final String valueWithUnit = args.getString("input_value_unit");
        // SI branch: "170 cm" becomes primary "170" after removing "cm" and trimming, with no
        // secondary value.
        if (ImperialUnitHelpers.isSILengthMeasurement(valueWithUnit)) {
            setImperial(false);
            setPrimaryValue(valueWithUnit.replace("cm", "").trim());
            setSecondaryValue(null);
        } else if (ImperialUnitHelpers.isImperialLengthMeasurement(valueWithUnit)) {
            // Imperial branch: the pair's first value becomes the primary (feet) and its second
            // the secondary (inches); a pair of (5, 11) gives "5" and "11".
            Pair<Integer, Integer> pair = ImperialUnitHelpers.parseFeetAndInches(valueWithUnit);
            setImperial(true);
            setPrimaryValue(String.valueOf(pair.first));
            setSecondaryValue(String.valueOf(pair.second));
        } else {
            // An unrecognised value leaves both values null and takes the unit system from the
            // argument, false when the argument is absent.
            setImperial(args.getBoolean(ARG_DEFAULT_TO_IMPERIAL, false));
            setPrimaryValue(null);
            setSecondaryValue(null);
        }

        // Each range comes from integer resources. The feet entry uses the same input and unit
        // view ids as the centimetre entry, and passes -1 where the centimetre entry passes a hint
        // string.
        addToList(new EditData(res.getInteger(R.integer.profile_min_height_ft_unit),
                res.getInteger(R.integer.profile_max_height_ft_unit), R.string.unit_feet,
                R.string.lifelog_setup_profile_unit_ft, -1,
                R.id.login_profilecommon_body_input_unit, R.id.login_profilecommon_body_input),
                true);

        // Inches use the second input and unit views, which carry the secondary value.
        addToList(
                new EditData(res.getInteger(R.integer.profile_min_height_inch_unit),
                        res.getInteger(R.integer.profile_max_height_inch_unit), R.string.unit_inch,
                        R.string.lifelog_setup_profile_unit_in, -1,
                        R.id.login_profilecommon_body_input2_unit,
                        R.id.login_profilecommon_body_input2_text), true);

        addToList(new EditData(res.getInteger(R.integer.profile_min_height_cm_unit),
                res.getInteger(R.integer.profile_max_height_cm_unit),
                R.string.lifelog_setup_profile_height_unit, R.string.lifelog_setup_profile_unit_cm,
                R.string.profile_creation_input_hint_height,
                R.id.login_profilecommon_body_input_unit, R.id.login_profilecommon_body_input),
                false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.CREATE_PROFILE_HEIGHT_VIEW)
                .reportEvents();
    }
}
