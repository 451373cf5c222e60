/*
 * Shows the privacy policy text with linked legal documents and an agree button that moves the
 * user on to account creation. On agree, the privacy-screen flag is stored, CreateAccountActivity
 * is started with a clear-task flag, and this activity finishes. For the legal text, three link
 * labels from resources are inserted into one formatted string. Linkify then finds those labels
 * with a regex built from them, and a transform filter swaps each matched label for its target
 * address. If the device user is not the owner, a dialog fragment is shown first, and it finishes
 * the activity when confirmed or cancelled.
 */
package com.velnenor.lifelog.login;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.util.DeviceUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity used to present the privacy policy to the user and to present a button that leads to the
 * user create/sign in to account Activity.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {
    private static final String DLG_FRAGMENT_TAG = "alertDialog";
    private Button mAgreeButton;

    /**
     * Launches this Activity.
     * @param context the calling context.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is shown before the content view is set, so the layout still loads behind it;
        // the activity only ends through the dialog's OK or cancel handlers.
        if (!DeviceUtils.isOwnerUser(getApplicationContext())) {
            RestrictedUserDialogFragment newFragment =
                    RestrictedUserDialogFragment.newInstance(R.string.dlg_err_only_onwer_txt);
            newFragment.show(getFragmentManager(), DLG_FRAGMENT_TAG);
        }
        setContentView(R.layout.activity_privacy_policy);

        setUpViews();
    }

    private void setUpViews() {
        mAgreeButton = (Button) findViewById(R.id.agreeButton);
        mAgreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is saved before leaving because this activity finishes right after
                // starting the next one.
                SharedPreferencesHelper.setPrivacyScreenShown(PrivacyPolicyActivity.this, true);

                Intent intent = new Intent(PrivacyPolicyActivity.this, CreateAccountActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                // Finishing removes the policy screen, so it is not left behind the account
                // creation screen.
                finish();
            }
        });

        setUpLegalView();
    }

    private void setUpLegalView() {
        TextView termsOfUse = (TextView) findViewById(R.id.legal_terms_of_use);
        Resources resources = getResources();
        final String terms = resources.getString(R.string.lifelog_login_disclaimer_link_terms_txt);
        final String privacyPolicy = resources.getString(R.string.lifelog_login_disclaimer_link_privacypolicy_txt);
        final String termsGoogle = resources.getString(R.string.google_terms_of_use);
        // The format string receives the three labels in this order: terms, privacy policy, then
        // the map terms label.
        String termsOfUseString = resources.getString(R.string.google_policy_full_text, terms,
                privacyPolicy, termsGoogle);

        // SPANNABLE lets Linkify attach URL spans to the text already set on the view.
        termsOfUse.setText(termsOfUseString, TextView.BufferType.SPANNABLE);

        // The labels are joined with "|" as they stand, so when two labels start at the same place
        // the earlier alternative in this pattern wins.
        Pattern allUrl = Pattern.compile(termsGoogle + "|" + privacyPolicy + "|" + terms);
        Linkify.TransformFilter fixUrl = new Linkify.TransformFilter() {
            private static final String URL_TERMS_OF_USE = "www.vendor.example/terms-of-use-applications";
            private static final String URL_PRIVACY_POLICY = "policies.google.com/privacy";
            private static final String URL_GOOGLE_TERMS_OF_USE = "maps.google.com/help/terms_maps/";

            @Override
            public String transformUrl(Matcher match, String url) {
                // Matched text is compared to each label ignoring case; a match equal to none of
                // them is returned unchanged and is still linked.
                if (url.equalsIgnoreCase(terms)) {
                    url = URL_TERMS_OF_USE;

                } else if (url.equalsIgnoreCase(privacyPolicy)) {
                    url = URL_PRIVACY_POLICY;

                } else if (url.equalsIgnoreCase(termsGoogle)) {
                    url = URL_GOOGLE_TERMS_OF_USE;
                }
                return url;
            }
        };
        Linkify.addLinks(termsOfUse, allUrl, "https://", null, fixUrl);
    }

    /**
     * RestrictedUserDialogFragment handles the restricted user scenario and ensures the current
     * activity is finished when the dialog is dismissed.
     */
    public static class RestrictedUserDialogFragment extends DialogFragment {
        private static final String DLG_FRAGMENT_MSG_ID = "messageId";

        /**
         * The message resource id is stored in the arguments bundle so the dialog can rebuild it
         * when the fragment is re-created.
         */
        public static RestrictedUserDialogFragment newInstance(int message) {
            RestrictedUserDialogFragment frag = new RestrictedUserDialogFragment();
            Bundle args = new Bundle();
            args.putInt(DLG_FRAGMENT_MSG_ID, message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The id is read back from the arguments each time the dialog is built, including
            // after re-creation.
            int message = getArguments().getInt(DLG_FRAGMENT_MSG_ID);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming ends the hosting activity, so a non-owner user cannot
                            // reach the agree button.
                            getActivity().finish();
                        }
                    });
            alertDialogBuilder.setCancelable(true);

            return alertDialogBuilder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancelling by back press or outside touch also finishes the activity, matching the
            // OK path.
            getActivity().finish();
        }
    }
}
