/*
 * Shows the first account-creation page, which asks for the user name. createInstance stores the
 * username, and onCreate replaces a missing one with an empty string. setUpViews puts the name
 * into the AutoScalingEditText, and setupNameEditor enables and focuses it, moves the header down
 * and toggles the soft keyboard. The next button reports non-empty text with PAGE_PROFILE_USERNAME
 * to the host's LoginFragmentListener. The previous button is disabled and hidden because there is
 * no earlier page. A configuration change inflates the layout again and repeats the setup.
 */
package com.velnenor.lifelog.login.create;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.login.CreateAccountActivity;
import com.velnenor.lifelog.login.LoginFragmentListener;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.ui.widget.AutoScalingEditText;

public class CreateAccountNameFragment extends Fragment {

    private static final String ARG_USER_NAME = "username";
    /**
     * Set only in onCreate, so inflating the layout again after a configuration change shows this
     * initial name rather than text typed since then.
     */
    private String mUserName;
    /**
     * Reassigned on every run of setUpViews, because each inflation creates a new button.
     */
    private Button mNextButton;
    private LoginFragmentListener mLoginFragmentListener;
    private boolean mNameEdited;

    public static CreateAccountNameFragment createInstance(User user) {
        CreateAccountNameFragment fragment = new CreateAccountNameFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_NAME, user.getUsername());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        String tempUserName = arguments.getString(ARG_USER_NAME);

        // The value is null when the key is absent or the user had no name. An empty string keeps
        // mUserName non-null.
        if (tempUserName == null) {
            tempUserName = "";
        }
        mUserName = tempUserName;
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
        return inflater.inflate(R.layout.frag_create_account_name, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.CREATE_PROFILE_NAME_VIEW).reportEvents();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // reload language dependent texts from strings.xml
        View view = getView();
        // getView() is null when no view exists, and then nothing is reloaded.
        if (view != null) {
            ViewGroup root = (ViewGroup)view.findViewById(R.id.login_profilecommon_root);
            root.removeAllViews();
            getActivity().getLayoutInflater()
                    .inflate(R.layout.frag_create_account_name, root);

            setUpViews();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mLoginFragmentListener = (LoginFragmentListener)context;
    }

    /**
     * The lint suppression covers the cast of the found view to AutoScalingEditText.
     */
    @SuppressLint("WrongViewCast")
    private void setupNameEditor() {

        View view = getView();
        if (view != null) {

            AutoScalingEditText autoScalingEditText =
                    (AutoScalingEditText)view.findViewById(R.id.login_profilecommon_body_input);
            autoScalingEditText.setEnabled(true);

            autoScalingEditText.requestFocus();
            LinearLayout header = (LinearLayout)view.findViewById(R.id.login_profilecommon_header);
            int topPadding = getResources()
                    .getDimensionPixelSize(R.dimen.login_header_padding_top_keyboard);

            // Only the top padding is set, from a dimension meant for the keyboard-visible state;
            // left, right and bottom become 0.
            header.setPadding(0, topPadding, 0, 0);

            // show the soft keyboard
            InputMethodManager imm = (InputMethodManager)getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's current state, so it shows the keyboard only if
            // the keyboard is hidden at this point.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            mNameEdited = true;
        }
    }

    @SuppressLint("WrongViewCast")
    private void setUpViews() {
        View view = getView();
        if (view != null) {
            TextView textView =
                    (TextView)view.findViewById(R.id.login_profilecommon_body_description);
            textView.setText(getResources().getString(R.string.profile_creation_greetings_text));

            final AutoScalingEditText autoScalingEditText =
                    (AutoScalingEditText)view.findViewById(R.id.login_profilecommon_body_input);
            // set the user name.
            autoScalingEditText.setText(mUserName);

            // Runs after the text is set, so focus lands on a field that already holds the name.
            setupNameEditor();

            View navigationView = view.findViewById(R.id.navigation_include);

            // setup listener for next button
            mNextButton = (Button)navigationView.findViewById(R.id.next_button);
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is read at click time, so edits made after setup are included.
                    String name = autoScalingEditText.getText().toString();
                    // isEmpty blocks "" only, so a name made only of spaces such as "  " is still
                    // reported.
                    if (!TextUtils.isEmpty(name)) {
                        // Unlike the gender page, the page id is a constant here rather than a
                        // value taken from the arguments.
                        mLoginFragmentListener.onFragmentResult(CreateAccountActivity.PAGE_PROFILE_USERNAME, name);
                    }
                }
            });

            // setup up and disable previous button
            Button button = (Button)navigationView.findViewById(R.id.previous_button);
            button.setEnabled(false);
            // INVISIBLE keeps the button's space in the layout, so the next button does not shift.
            button.setVisibility(View.INVISIBLE);

        }
    }

}
