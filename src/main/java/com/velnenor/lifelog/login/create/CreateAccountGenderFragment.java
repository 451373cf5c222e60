/*
 * Shows the gender choice page of account creation. createInstance stores the user's gender as an
 * enum ordinal plus this page's id, and onCreate turns the ordinal back into the constant's name.
 * setUpViews checks the radio button whose String tag matches that name. The finish button sends
 * the checked button's tag and the page id to the host activity through LoginFragmentListener, and
 * the previous button asks it to step back. On a configuration change the layout is inflated again
 * into the common root and setUpViews runs again, so texts come from the current resources.
 */
package com.velnenor.lifelog.login.create;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.login.CreateAccountActivity;
import com.velnenor.lifelog.login.LoginFragmentListener;
import com.velnenor.lifelog.model.User;

public class CreateAccountGenderFragment extends Fragment {

    private static final String ARG_GENDER = "gender";
    /**
     * The key "input_state" is package-visible, and the height and weight fragments write the same
     * key as a literal.
     */
    static final String ARG_STATE = "input_state";

    /**
     * Set only in onCreate, so every run of setUpViews, including after a configuration change,
     * checks the button for this initial gender.
     */
    private String mInputString;
    /**
     * Assigned in onAttach by casting the host context, so a host that does not implement
     * LoginFragmentListener throws ClassCastException there.
     */
    private LoginFragmentListener mLoginFragmentListener;

    public static CreateAccountGenderFragment createInstance(User user) {
        CreateAccountGenderFragment fragment = new CreateAccountGenderFragment();
        Bundle args = new Bundle();
        // Only the ordinal is stored, so the enum's declaration order decides which gender it
        // means when onCreate reads it back with fromValue.
        args.putInt(ARG_GENDER, user.getGender().ordinal());
        args.putInt(ARG_STATE, CreateAccountActivity.PAGE_PROFILE_GENDER);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // If the key is absent, the MALE ordinal is used as the default.
        int genderOrdinal = arguments.getInt(ARG_GENDER, UserProfileContract.Gender.MALE.ordinal());
        UserProfileContract.Gender gender = UserProfileContract.Gender.fromValue(genderOrdinal);
        // name() gives the constant's name, for example "MALE", which setUpViews compares
        // case-insensitively with tags such as "male".
        mInputString = gender.name();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpViews();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.frag_create_account_gender, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this page reports the gender screen again.
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.CREATE_PROFILE_GENDER_VIEW).reportEvents();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // reload language dependent texts from strings.xml

        ViewGroup root = (ViewGroup) getView().findViewById(R.id.login_profilecommon_root);
        // Old children are cleared first so the re-inflated layout does not sit beside the stale
        // one; this inflate call attaches the new views to root.
        root.removeAllViews();
        getActivity().getLayoutInflater()
                .inflate(R.layout.frag_create_account_gender, root);

        setUpViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mLoginFragmentListener = (LoginFragmentListener)context;
    }

    private void setUpViews() {

        final View view = getView();
        if (view != null) {
            TextView textView =
                    (TextView)view.findViewById(R.id.login_profilecommon_body_description);
            // The description and header ids come from a common profile layout, so this page fills
            // in its own texts.
            textView.setText(getResources().getString(R.string.profile_creation_gender_explanation));

            textView = (TextView)view.findViewById(R.id.login_profilecommon_header_title);
            textView.setText(getResources().getString(R.string.profile_creation_gender_title));

            final RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.radioGender);

            if (mInputString != null) {
                // Every child is cast to RadioButton with a String tag. The loop stops at the
                // first match, and if no tag matches, no button is checked.
                for (int i = 0; i < radioGroup.getChildCount(); ++i) {
                    RadioButton radioBtn = (RadioButton)radioGroup.getChildAt(i);
                    if (((String)radioBtn.getTag()).equalsIgnoreCase(mInputString)) {
                        radioGroup.check(radioBtn.getId());
                        break;
                    }
                }
            }

            View navigationView = view.findViewById(R.id.navigation_include);

            // set listeners to buttons
            Button button = (Button)navigationView.findViewById(R.id.next_button);
            // Read from the arguments, so it is the PAGE_PROFILE_GENDER value that createInstance
            // stored.
            final int state = getArguments().getInt(ARG_STATE);
            // On this page the next button is relabelled with the finish string.
            button.setText(getString(R.string.lifelog_finish_btn));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With nothing checked the id is -1 (View.NO_ID), so findViewById returns null
                    // and the click does nothing.
                    RadioButton radioBtn =
                            (RadioButton)view.findViewById(radioGroup.getCheckedRadioButtonId());
                    if (radioBtn != null) {
                        // The tag, not the visible label, is reported, so the result does not
                        // depend on the display language.
                        String result = (String)radioBtn.getTag();
                        mLoginFragmentListener.onFragmentResult(state, result);
                    }
                }
            });

            button = (Button)navigationView.findViewById(R.id.previous_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation back is left entirely to the host activity.
                    mLoginFragmentListener.onPrevious();
                }
            });
        }
    }
}
