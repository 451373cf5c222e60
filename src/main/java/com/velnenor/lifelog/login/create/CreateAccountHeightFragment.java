/*
 * Sets up the height page on top of CreateAccountBaseFragment. createInstance stores the height,
 * this page's id and the unit-system ordinal. onCreate sets the title and description, turns the
 * stored height into primary and secondary strings for the chosen unit system, and registers three
 * EditData entries. The feet and inch entries are added with true and the centimetre entry with
 * false. The Analytics screen view is reported on each start.
 */
package com.velnenor.lifelog.login.create;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Pair;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.login.CreateAccountActivity;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.utils.ImperialUnitHelpers;

public class CreateAccountHeightFragment extends CreateAccountBaseFragment {

    private static final String ARG_HEIGHT = "height";

    /**
     * Static method to create a CreateAccountHeightFragment instance with
     * default value.
     *
     * @param user - current user.
     * @return CreateAccountHeightFragment - instance of CreateAccountHeightFragment.
     */
    public static CreateAccountHeightFragment createInstance(User user) {
        CreateAccountHeightFragment fragment = new CreateAccountHeightFragment();
        Bundle args = new Bundle();
        args.putFloat(ARG_HEIGHT, user.getHeight());
        // These literal keys match the ones that the gender fragment and the weight fragment use.
        args.putInt("input_state", CreateAccountActivity.PAGE_PROFILE_HEIGHT);
        args.putInt("unit_system", user.getUnitSystem().ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // string resources
        Resources res = getResources();
        setTitle(res.getString(R.string.profile_creation_height_title));
        setDescription(res.getString(R.string.profile_creation_height_explanation));

        Bundle arguments = getArguments();
        // If no height was stored, the user model's default for this context is used.
        float height = arguments.getFloat(ARG_HEIGHT, User.getDefaultHeight(getContext()));
        int unitSystemOrdinal = arguments.getInt(
                "unit_system",
                UserProfileContract.UnitSystem.SI.ordinal());
        UserProfileContract.UnitSystem unitSystem =
                UserProfileContract.UnitSystem.fromValue(unitSystemOrdinal);

        // set primary and secondary values
        if (unitSystem == UserProfileContract.UnitSystem.IMPERIAL) {
            setImperial(true);
            // The first value of the pair becomes the primary value and the second the secondary
            // one, matching the feet entry's and the inch entry's value views below.
            Pair<Integer, Integer> pair =
                    ImperialUnitHelpers.convertSiLengthToImperialNumbers(height);

            setPrimaryValue(String.valueOf(pair.first));
            setSecondaryValue(String.valueOf(pair.second));
        } else { // convert to cm
            setImperial(false);
            // Math.round on a float gives an int, so for example 175.6 is shown as "176". The
            // secondary value is null because centimetres need only one field.
            setPrimaryValue(String.valueOf(Math.round(height)));
            setSecondaryValue(null);
        }

        // init list with edit data, imperial and metric units
        addToList(
                new EditData(res.getInteger(R.integer.profile_min_height_ft_unit),
                        res.getInteger(R.integer.profile_max_height_ft_unit),
                        R.string.unit_feet,
                        R.string.lifelog_setup_profile_unit_ft,
                        EditData.NOT_USED,
                        R.id.login_profilecommon_body_input_unit,
                        R.id.login_profilecommon_body_input),
                true);

        // The inch entry uses the second input's view ids, which are the ones that receive the
        // secondary value.
        addToList(
                new EditData(res.getInteger(R.integer.profile_min_height_inch_unit),
                        res.getInteger(R.integer.profile_max_height_inch_unit),
                        R.string.unit_inch,
                        R.string.lifelog_setup_profile_unit_in,
                        EditData.NOT_USED,
                        R.id.login_profilecommon_body_input2_unit,
                        R.id.login_profilecommon_body_input2_text),
                true);

        // Only the metric entry carries a hint string.
        addToList(
                new EditData(res.getInteger(R.integer.profile_min_height_cm_unit),
                        res.getInteger(R.integer.profile_max_height_cm_unit),
                        R.string.lifelog_setup_profile_height_unit,
                        R.string.lifelog_setup_profile_unit_cm,
                        R.string.profile_creation_input_hint_height,
                        R.id.login_profilecommon_body_input_unit,
                        R.id.login_profilecommon_body_input),
                false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the height screen each time the fragment starts.
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.CREATE_PROFILE_HEIGHT_VIEW).reportEvents();
    }
}
