/*
 * Lets the user type a profile name, or confirm a preloaded one, before checking on a background
 * task whether the server accepts it. A preloaded name is shown disabled; otherwise
 * setupNameEditor enables the field, focuses it and forces the soft keyboard. Both the Next button
 * and the keyboard Done action disable Next and start CheckUserNameAvailabilityTask, which
 * re-enables Next when it finishes. On AVAILABLE the trimmed name goes to the listener with code
 * 11. Any other result shows an error dialog whose OK reopens the editor. mNextButton and
 * mNameEdited are shared between the view setup, the editor listener and the task.
 */
package com.velnenor.lifelog.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.service.ServerUserProfile;
import com.velnenor.lifelog.ui.widget.AutoScalingEditText;

import java.util.concurrent.Executors;

/**
 * Fragment for choosing name in profiles.
 */
public class LoginProfileNameFragment extends Fragment {
    private static final String ARG_USER_NAME = "username_extra";

    private LoginFragmentListener mLoginFragmentListener;

    /**
     * The initial name from the arguments, "" when absent; it is used only to fill the field.
     */
    private String mUserName;

    /**
     * Set once the editor has been opened; a later successful check then restores the header
     * padding and hides the keyboard.
     */
    private boolean mNameEdited;

    /**
     * The Next button of the current layout, reassigned on each setUpViews; it stays disabled
     * while a check runs.
     */
    private Button mNextButton;

    /**
     * Creates instance of the fragment for profile creation
     *
     * @param userName Name of the user
     * @return Fragment
     */
    public static LoginProfileNameFragment createInstance(String userName) {
        LoginProfileNameFragment fragment = new LoginProfileNameFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_USER_NAME, userName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Captures the activity when it is created and checks the name off the main thread; results
     * arrive on the main thread in onPostExecute.
     */
    private class CheckUserNameAvailabilityTask
            extends AsyncTask<Void, Void, ServerUserProfile.NameAvailability> {
        private final String mUserName;

        private final Activity mActivity;

        private CheckUserNameAvailabilityTask(Activity activity, String userName) {
            mActivity = activity;
            // The trimmed name is both checked and reported: "  Ann " becomes "Ann".
            mUserName = userName.trim();
        }

        @Override
        protected void onPostExecute(ServerUserProfile.NameAvailability nameAvailability) {
            // If the activity is destroyed or finishing, the result is dropped entirely.
            if (mActivity != null && !mActivity.isDestroyed()
                    && !mActivity.isFinishing()) {

                if (mNextButton != null) {
                    // Re-enabled whatever the outcome, so the user can retry.
                    mNextButton.setEnabled(true);
                }

                if (nameAvailability == ServerUserProfile.NameAvailability.AVAILABLE) {

                    if (mNameEdited) {
                        View view = getView();
                        if (view != null) {
                            LinearLayout header = (LinearLayout)view
                                    .findViewById(R.id.login_profilecommon_header);
                            // Replaces the keyboard padding that setupNameEditor applied with the
                            // header image size.
                            int padding = getResources()
                                    .getDimensionPixelSize(R.dimen.login_header_image_size);
                            header.setPadding(0, padding, 0, 0);

                            InputMethodManager imm = (InputMethodManager)mActivity
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                    mLoginFragmentListener.onFragmentResult(11, mUserName);
                } else {
                    // Any result other than AVAILABLE or ALREADY_TAKEN, including the null from
                    // doInBackground, shows the server-unavailable message.
                    int msgId = R.string.error_sync_not_available_due_to_server;
                    if (nameAvailability == ServerUserProfile.NameAvailability.ALREADY_TAKEN) {
                        msgId = R.string.lifelog_setup_user_name_taken_error_message;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                    builder.setTitle(R.string.lifelog_setup_general_error_title).setMessage(msgId)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // Reopens the editor even for a preloaded name, so
                                            // after a failed check a locked name becomes editable.
                                            setupNameEditor();
                                        }
                                    });
                    builder.show();
                }
            }
        }

        @Override
        protected ServerUserProfile.NameAvailability doInBackground(Void... voids) {
            // Checked again before the network call, because the activity may have gone away
            // between execute and the background run.
            if (mActivity != null && !mActivity.isDestroyed()
                    && !mActivity.isFinishing()) {
                Context appContext = mActivity.getApplicationContext();
                return LoginUtils.getUserNameAvailability(mUserName, appContext);
            }
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        String tempUserName = args.getString(ARG_USER_NAME);
        // Replaces null with "" so setText always receives a string.
        if (tempUserName == null) {
            tempUserName = "";
        }
        mUserName = tempUserName;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_profilenamefragment_layout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.CREATE_PROFILE_NAME_VIEW)
                .reportEvents();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reinflates the layout and rebinds the views; a name that was not preloaded gets the
        // editor and forced keyboard again.
        View view = getView();
        if (view != null) {
            ViewGroup viewGroup = (ViewGroup)view
                    .findViewById(R.id.login_profilecommon_root);
            viewGroup.removeAllViews();
            getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.login_profilenamefragment_layout, viewGroup);
            setUpViews();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mLoginFragmentListener = (LoginFragmentListener)context;
    }

    @SuppressLint("WrongViewCast")
    private void setupNameEditor() {
        View view = getView();
        if (view != null) {
            final AutoScalingEditText userName = (AutoScalingEditText)view
                    .findViewById(R.id.login_profilecommon_body_input);
            userName.setEnabled(true);
            userName.setOnEditorActionListener(new NameEditorActionListener());
            userName.requestFocus();

            LinearLayout header = (LinearLayout)view
                    .findViewById(R.id.login_profilecommon_header);
            int padding = getResources()
                    .getDimensionPixelSize(R.dimen.login_header_padding_top_keyboard);
            header.setPadding(0, padding, 0, 0);

            InputMethodManager imm = (InputMethodManager)getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            mNameEdited = true;
        }
    }

    @SuppressLint("WrongViewCast")
    private void setUpViews() {
        final View view = getView();
        if (view != null) {
            TextView descriptionTextView = (TextView)view
                    .findViewById(R.id.login_profilecommon_body_description);
            descriptionTextView
                    .setText(getResources().getString(R.string.profile_creation_greetings_text));
            final AutoScalingEditText userName = (AutoScalingEditText)view
                    .findViewById(R.id.login_profilecommon_body_input);
            userName.setText(mUserName);
            // Decided from the arguments, so a non-empty preloaded name keeps the field disabled
            // until a failed check calls setupNameEditor.
            final boolean hasPreloadedName = !TextUtils
                    .isEmpty(getArguments().getString(ARG_USER_NAME));

            if (hasPreloadedName) {
                userName.setEnabled(false);
            } else {
                setupNameEditor();
            }

            final View navigationInclude = view.findViewById(R.id.navigation_include);
            mNextButton = (Button)navigationInclude.findViewById(R.id.next_button);
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field's current text, not mUserName.
                    final String firstNameField = userName.getText().toString();
                    if (!TextUtils.isEmpty(firstNameField)) {
                        // Disabling Next keeps a second check from starting while one is running.
                        mNextButton.setEnabled(false);
                        // Each check runs on its own new single-thread executor.
                        new CheckUserNameAvailabilityTask(getActivity(), firstNameField)
                                .executeOnExecutor(Executors.newSingleThreadExecutor());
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

    private class NameEditorActionListener implements TextView.OnEditorActionListener {
        public NameEditorActionListener() {
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

            // Returning true tells the input method that Done was handled; other actions return
            // false and get default handling.
            boolean result = false;
            // Done is consumed even when the text is empty. Like the Next button, it disables
            // Next while the check runs, and it is ignored while Next is disabled.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                final String userName = textView.getText().toString();
                if (!TextUtils.isEmpty(userName)
                        && (mNextButton == null || mNextButton.isEnabled())) {
                    if (mNextButton != null) {
                        mNextButton.setEnabled(false);
                    }
                    new CheckUserNameAvailabilityTask(getActivity(), userName)
                            .executeOnExecutor(Executors.newSingleThreadExecutor());
                }
                result = true;
            }
            return result;
        }
    }
}
