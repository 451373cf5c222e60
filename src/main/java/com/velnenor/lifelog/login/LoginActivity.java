/*
 * Shows the login screen and sends the user to a sign-in provider. Setup builds the SEN and Google
 * entry points and the legal text with its clickable phrases. A restricted-user dialog appears
 * when the device user is not the owner. onLoginSelected checks the network and starts
 * GoogleProxyActivity or SneiWebLoginActivity for a result, and a RESULT_OK answer closes this
 * screen. The debug menu and toolbar appear only in INTERNAL builds. The animated background is
 * started in onStart and released in onDestroy.
 */
package com.velnenor.lifelog.login;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.logger.util.SystemProxy;
import com.velnenor.lifelog.debug.DebugActivity;
import com.velnenor.lifelog.logger.debug.DebugUtils;
import com.velnenor.lifelog.logger.util.DeviceUtils;
import com.velnenor.lifelog.login.web.SneiWebLoginActivity;
import com.velnenor.lifelog.model.Authenticator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends AppCompatActivity {

    private static final String DLG_FRAGMENT_TAG = "alertDialog";

    private static final int PROXY_ACTIVITY_REQUEST_CODE = 101;

    private LoginBackgroundView mLiveBackground;

    /**
     * Launches the activity.
     *
     * @param context The android context. The current activity works if calling from an android
     * activity.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog is shown over the normal layout, and either of its exits finishes this
        // activity.
        if (!DeviceUtils.isOwnerUser(getApplicationContext())) {
            DialogFragment newFragment =
                    RestrictedUserDialogFragment.newInstance(R.string.dlg_err_only_onwer_txt);
            newFragment.show(getFragmentManager(), DLG_FRAGMENT_TAG);
        }

        setContentView(R.layout.activity_login);

        setUpViews();
        handleActionBarVisibility();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLiveBackground.start();

        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.LOGIN_ACCOUNT_SELECTION_VIEW_NEW)
                .reportEvents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLiveBackground.destroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false for other builds means no options menu is displayed.
        boolean isDebug = (Config.RELEASE_TYPE == ReleaseType.INTERNAL);

        // Monkeys should not be allowed to interact with the debug menu.
        isDebug = isDebug && !ActivityManager.isUserAMonkey();

        if (isDebug) {
            getMenuInflater().inflate(R.menu.debug_login_options_menu, menu);
        }

        return isDebug;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown items return false so they fall through to default handling.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.set_server_api_version:
                DebugUtils.showSetApiVersionDialog(this);
                break;
            case R.id.allow_account_creation_with_snei:
                DebugUtils.showAllowAccountCreationWithSneiDialog(this);
                break;
            case R.id.action_debug:
                startActivity(new Intent(this, DebugActivity.class));
                break;
            default:
                result = false;
        }
        return result;
    }

    private void handleActionBarVisibility() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.login_toolbar);

        if (toolbar != null) {
            // In INTERNAL builds the toolbar becomes the support action bar with an empty title,
            // so only the debug menu shows.
            boolean showActionBar = (Config.RELEASE_TYPE == ReleaseType.INTERNAL);
            if (showActionBar) {
                // The action bar is only visible in internal builds.
                toolbar.setVisibility(View.VISIBLE);
                setSupportActionBar(toolbar);
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    ab.setTitle("");
                }
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    private void setUpViews() {
        mLiveBackground = (LoginBackgroundView) findViewById(R.id.live_background);
        setUpLegalView();

        TextView senTextView = (TextView) findViewById(R.id.sen_login_text);
        senTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginSelected(Authenticator.WEB_SNEI);
            }
        });

        // The link text is inserted into the message, and indexOf finds its first occurrence. The
        // span end is exclusive, so endIndex + 1 equals startIndex + length: a 8-character link at
        // index 20 gives endIndex 27 and a span over 20..28.
        String tapHereMsg = getString(R.string.sign_in_returning_sen_users_link);
        String senMsg = getString(R.string.sign_in_returning_sen_users, tapHereMsg);
        int startIndex = senMsg.indexOf(tapHereMsg);
        int endIndex = startIndex + tapHereMsg.length() - 1;
        SpannableStringBuilder str = new SpannableStringBuilder(senMsg);
        str.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex + 1, 0);
        senTextView.setText(str);
        senTextView.setMovementMethod(LinkMovementMethod.getInstance());

        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // The Google button is made visible and wired only when Play Services is ready or the user
        // can fix it; otherwise it keeps its layout visibility.
        if (status == ConnectionResult.SUCCESS
                || GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
            SignInButton googleLogin = (SignInButton) findViewById(R.id.google_login_button);
            googleLogin.setVisibility(View.VISIBLE);
            googleLogin.setSize(SignInButton.SIZE_WIDE);
            googleLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onLoginSelected(Authenticator.GOOGLE);
                }
            });
        }
    }

    private void setUpLegalView() {
        TextView termsOfUse = (TextView)findViewById(R.id.legal_terms_of_use);
        Resources res = getResources();

        String terms = res.getString(R.string.lifelog_login_disclaimer_link_terms_txt);
        String personalData = res.getString(R.string.lifelog_login_disclaimer_link_personaldata_txt);
        String privacyPolicy = res.getString(R.string.lifelog_login_disclaimer_link_privacypolicy_txt);

        String termsOfUseString = res.getString(
                R.string.lifelog_login_disclaimer_links_compound_terms_personaldata_privacypolicy_txt,
                terms, personalData, privacyPolicy);

        // Same index arithmetic as the SEN message. When the personal-data phrase is not found, no
        // clickable span is added, but the Linkify step below still runs.
        int startIndex = termsOfUseString.indexOf(personalData);
        int endIndex = startIndex + personalData.length() - 1;

        if (startIndex >= 0 && endIndex <= termsOfUseString.length()) {

            termsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
            // SPANNABLE makes getText return a Spannable, so the cast and setSpan that follow
            // work.
            termsOfUse.setText(termsOfUseString, TextView.BufferType.SPANNABLE);
            Spannable termsOfUseSpannable = (Spannable)termsOfUse.getText();
            ClickableSpan myClickableSpan = new ClickableSpan() {
                private static final String PERSONAL_DATA_DIALOG_FRAGMENT_TAG = "personal_data_dialog_fragment";
                @Override
                public void onClick(View widget) {
                    DialogFragment newFragment = PersonalDataDialog.newInstance();
                    // Retaining the fragment keeps the dialog across configuration changes.
                    newFragment.setRetainInstance(true);
                    newFragment.show(getFragmentManager(), PERSONAL_DATA_DIALOG_FRAGMENT_TAG);
                }
            };
            termsOfUseSpannable.setSpan(myClickableSpan, startIndex, endIndex + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The pattern matches either the terms phrase or the privacy phrase as found in the
        // compound string.
        Pattern pattern = Pattern.compile(terms + '|' + privacyPolicy);

        Linkify.TransformFilter transform = new Linkify.TransformFilter() {
            private static final String URL_TERMS_OF_USE = "http://www.vendor.example/terms-of-use-applications";
            private static final String URL_PRIVACY_POLICY = "http://www.vendor.example/privacy";
            @Override
            public String transformUrl(final Matcher match, String url) {
                String transformedUrl = url;
                if (url.equalsIgnoreCase(terms)) {
                    transformedUrl = URL_TERMS_OF_USE;
                } else if (url.equalsIgnoreCase(privacyPolicy)) {
                    transformedUrl = URL_PRIVACY_POLICY;
                }
                return transformedUrl;
            }
        };

        Linkify.addLinks(termsOfUse, pattern, "http://", null, transform);
    }

    protected void onLoginSelected(Authenticator authenticator) {
        // Choosing any login option records terms-of-service acceptance, even when the network
        // check below stops the login.
        new Analytics.Configuration().setUserAcceptedTermsOfService(true);

        Context appContext = getApplicationContext();
        if (!SystemProxy.isConnected(appContext)) {
            Toast.makeText(this, R.string.login_failed_no_network, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent();
        // Tells the proxy to launch the next UI itself after a successful login or account
        // creation.
        intent.putExtra("start_ui_extra", true);

        switch (authenticator) {
            case GOOGLE:
                intent.setClass(this, GoogleProxyActivity.class);
                break;
            case WEB_SNEI:
                intent.setClass(this, SneiWebLoginActivity.class);
                break;
            // Authenticators other than GOOGLE and WEB_SNEI start nothing.
            default:
                return;
        }

        startActivityForResult(intent, PROXY_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login closes this screen. Cancelled or failed attempts leave it open
        // for another try.
        if (requestCode == PROXY_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * Dialog shown to non-owner users; both the OK button and cancelling finish the hosting
     * activity.
     */
    public static class RestrictedUserDialogFragment extends DialogFragment {

        private static final String DLG_FRAGMENT_MSG_ID = "messageId";

        /**
         * The message resource id is kept in the fragment arguments, so onCreateDialog can read it
         * again when the fragment is recreated.
         */
        public static RestrictedUserDialogFragment newInstance(int resources) {
            RestrictedUserDialogFragment frag = new RestrictedUserDialogFragment();
            Bundle args = new Bundle();
            args.putInt(DLG_FRAGMENT_MSG_ID, resources);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int message = getArguments().getInt(DLG_FRAGMENT_MSG_ID);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.app_name);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getActivity().finish();
                }
            });
            builder.setCancelable(true);
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            getActivity().finish();
        }
    }

}
