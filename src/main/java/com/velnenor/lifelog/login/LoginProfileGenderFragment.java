/*
 * Shows a group of gender radio buttons, preselects the one whose tag matches the incoming value,
 * and hands the checked button's tag to the host activity when Next is pressed. onCreate resolves
 * the value from the arguments, falling back to the male value resource when it is null or empty.
 * onViewCreated and onConfigurationChanged both end in setUpViews, which rebinds texts, the
 * preselection and both navigation listeners. The host must implement LoginFragmentListener,
 * because onAttach casts the context to it.
 */
package com.velnenor.lifelog.login;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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

/**
 * Fragment for choosing gender of the user.
 */
public class LoginProfileGenderFragment extends Fragment {
    /**
     * Key for the int state code: createInstance stores 15, and setUpViews passes it unchanged as
     * the first argument of onFragmentResult.
     */
    static final String ARG_STATE = "input_state";

    /**
     * Key for the incoming gender value, which is later compared case-insensitively with each
     * radio button's tag.
     */
    static final String ARG_TEXT = "text_gender";

    /**
     * Used only to preselect a radio button; after onCreate it is never empty.
     */
    private String mInputString;

    /**
     * Host activity, set in onAttach; it receives both the chosen gender and Previous clicks.
     */
    private LoginFragmentListener mLoginFragmentListener;

    /**
     * Creates instance of the fragment for choosing gender
     *
     * @param inputValue The current value or null
     * @return Fragment
     */
    public static LoginProfileGenderFragment createInstance(String inputValue) {
        LoginProfileGenderFragment fragment = new LoginProfileGenderFragment();
        final Bundle args = new Bundle();
        // A null value is stored as-is and replaced by the male default in onCreate.
        args.putString(ARG_TEXT, inputValue);
        args.putInt(ARG_STATE, 15);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        mInputString = args.getString(ARG_TEXT);
        // For example, a null or "" argument becomes the male value resource string, while
        // "female" is kept as given.
        if (TextUtils.isEmpty(mInputString)) {
            mInputString = getResources()
                    .getString(R.string.lifelog_setup_profile_gender_male_value);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_profilegenderfragment_layout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.CREATE_PROFILE_GENDER_VIEW)
                .reportEvents();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reinflates the layout into the common root container and rebinds it, so resources for
        // the new configuration apply without recreating the fragment; the old listeners are
        // dropped with the removed views.
        ViewGroup viewGroup = (ViewGroup)getView().findViewById(R.id.login_profilecommon_root);
        viewGroup.removeAllViews();
        getActivity()
                .getLayoutInflater()
                .inflate(R.layout.login_profilegenderfragment_layout, viewGroup);
        setUpViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement LoginFragmentListener.
        mLoginFragmentListener = (LoginFragmentListener)context;
    }

    private void setUpViews() {
        final View view = getView();
        // Does nothing when the view does not exist yet.
        if (view != null) {
            TextView descriptionTextView = (TextView)view
                    .findViewById(R.id.login_profilecommon_body_description);
            descriptionTextView
                    .setText(getResources().getString(R.string.profile_creation_gender_explanation));
            TextView titleTextView = (TextView)view.findViewById(R.id.login_profilecommon_header_title);
            titleTextView.setText(getResources().getString(R.string.profile_creation_gender_title));
            final RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.radioGender);
            if (mInputString != null) {
                // The first button whose tag matches wins: "male" matches a tag "Male". If no tag
                // matches, nothing is checked.
                for (int index = 0; index < radioGroup.getChildCount(); ++index) {
                    RadioButton button = (RadioButton)radioGroup.getChildAt(index);

                    if (((String)button.getTag()).equalsIgnoreCase(mInputString)) {
                        radioGroup.check(button.getId());
                        break;
                    }
                }
            }
            final View navigationInclude = view.findViewById(R.id.navigation_include);
            Button nextButton = (Button)navigationInclude.findViewById(R.id.next_button);
            // The state is read once per binding and captured by the Next listener.
            final int state = getArguments().getInt(ARG_STATE);
            nextButton.setText(getString(R.string.lifelog_finish_btn));
            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RadioButton radioButton = (RadioButton)view
                            .findViewById(radioGroup.getCheckedRadioButtonId());
                    // With nothing checked, getCheckedRadioButtonId returns -1, no view is found,
                    // and the click is ignored.
                    if (radioButton != null) {
                        final String gender = (String)radioButton.getTag();
                        mLoginFragmentListener.onFragmentResult(state, gender);
                    }
                }
            });
            Button prevButton = (Button)navigationInclude.findViewById(R.id.previous_button);
            prevButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mLoginFragmentListener.onPrevious();
                }
            });
        }
    }
}
