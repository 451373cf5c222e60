/*
 * Sets up the weight page on top of CreateAccountBaseFragment. createInstance stores the weight,
 * the unit-system ordinal and this page's id. onCreate sets the title and description, shows the
 * weight as one primary value in pounds or in rounded metric units, and registers a pound entry
 * with true and a kilogram entry with false. The Analytics screen view is reported on each start.
 */
package com.velnenor.lifelog.login.create;

import android.content.res.Resources;
import android.os.Bundle;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.login.CreateAccountActivity;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.utils.ImperialUnitHelpers;

public class CreateAccountWeightFragment extends CreateAccountBaseFragment {

    private static final String ARG_WEIGHT = "weight";

    /**
     * Static method to create a CreateAccountWeightFragment instance with
     * default value.
     *
     * @param user - current user.
     * @return CreateAccountWeightFragment - instance of CreateAccountWeightFragment.
     */
    public static CreateAccountWeightFragment createInstance(User user) {
        CreateAccountWeightFragment fragment = new CreateAccountWeightFragment();
        Bundle args = new Bundle();
        args.putFloat(ARG_WEIGHT, user.getWeight());
        args.putInt("unit_system", user.getUnitSystem().ordinal());
        // The same "unit_system" and "input_state" literals as the height fragment.
        args.putInt("input_state", CreateAccountActivity.PAGE_PROFILE_WEIGHT);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // string resources
        Resources res = getResources();
        setTitle(res.getString(R.string.profile_creation_weight_title));
        setDescription(res.getString(R.string.profile_creation_weight_explanation));

        Bundle arguments = getArguments();
        // If no weight was stored, the user model's default for this context is used.
        float weight = arguments.getFloat(ARG_WEIGHT, User.getDefaultWeight(getContext()));

        int unitSystemOrdinal = arguments.getInt(
                "unit_system",
                UserProfileContract.UnitSystem.SI.ordinal());
        UserProfileContract.UnitSystem unitSystem =
                UserProfileContract.UnitSystem.fromValue(unitSystemOrdinal);

        // set primary and secondary values
        if (unitSystem == UserProfileContract.UnitSystem.IMPERIAL) {
            setImperial(true);
            // ImperialUnitHelpers returns an int, so the primary value is a whole number.
            int lb = ImperialUnitHelpers.convertFloatKilogramsToPounds(weight);

            setPrimaryValue(String.valueOf(lb));
            // Weight uses a single field in both systems, so there is never a secondary value.
            setSecondaryValue(null);
        } else {
            setImperial(false);
            // Math.round gives for example "70" for 70.4 and "71" for 70.5.
            setPrimaryValue(String.valueOf(Math.round(weight)));
            setSecondaryValue(null);
        }

        // init list with edit data, imperial and metric units
        addToList(
                new EditData(res.getInteger(R.integer.profile_min_weight_lbs_unit),
                        res.getInteger(R.integer.profile_max_weight_lbs_unit),
                        R.string.unit_pound,
                        R.string.lifelog_setup_profile_unit_lbs,
                        R.string.profile_creation_input_hint_weight,
                        R.id.login_profilecommon_body_input_unit,
                        R.id.login_profilecommon_body_input),
                true);

        addToList(
                new EditData(res.getInteger(R.integer.profile_min_weight_kg_unit),
                        res.getInteger(R.integer.profile_max_weight_kg_unit),
                        R.string.lifelog_setup_profile_weight_unit,
                        R.string.lifelog_setup_profile_unit_kg,
                        R.string.profile_creation_input_hint_weight,
                        R.id.login_profilecommon_body_input_unit,
                        R.id.login_profilecommon_body_input),
                false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the weight screen each time the fragment starts.
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.CREATE_PROFILE_WEIGHT_VIEW).reportEvents();
    }

}
