/*
 * Shows the login welcome screen. It wires a web login button and, when Google Play services is
 * available or fixable, a Google sign-in button. It also builds a legal disclaimer whose
 * personal-data phrase opens a dialog and whose terms and privacy phrases become web links. Both
 * buttons lead to onLoginSelected, which checks the network, saves the chosen authenticator,
 * reports an analytics event and starts the matching login activity for a result. setUpViews must
 * run once the view exists, because it looks up mLiveBackground, which onStart, onDestroyView and
 * onConfigurationChanged all use afterwards.
 */
package com.velnenor.lifelog.login;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.logger.util.SystemProxy;
import com.velnenor.lifelog.login.web.SneiWebLoginActivity;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginWelcomeFragment extends Fragment {
    /**
     * Replaced on each setUpViews call. The background is started in onStart and after a
     * configuration change, and destroyed in onDestroyView and before re-inflation.
     */
    private LoginBackgroundView mLiveBackground;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.login_welcomefragment_layout, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View view = getView();
        if (view != null) {
            ViewGroup root = (ViewGroup) view.findViewById(R.id.login_welcome_root);
            if (root != null) {
                // The old background is released before its view goes; the new one is started.
                mLiveBackground.destroy();
                root.removeAllViews();
                // Inflates the whole welcome layout again as a child of the emptied root, so the
                // views pick up resources for the new configuration while the fragment itself
                // stays.
                getActivity().getLayoutInflater().inflate(R.layout.login_welcomefragment_layout, root);

                // Must follow inflation: findViewById now returns the new views, including the new
                // background that is started next.
                setUpViews();
                mLiveBackground.start();
            }
        }
    }

    /**
     * Finds views in the fragment's current view and attaches listeners, and does nothing if there
     * is no view yet. Called from onViewCreated and again after each re-inflation on a
     * configuration change.
     */
    private void setUpViews() {
        View view = getView();
        if (view != null) {
            mLiveBackground = (LoginBackgroundView) view.findViewById(R.id.live_background);
            Activity activity = getActivity();
            // Only internal release builds change the hosting activity's theme here.
            if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
                activity.setTheme(R.style.AppCompat);
            }

            setUpLegalView(view);

            Button senLogin = (Button) view.findViewById(R.id.sen_login_button);
            senLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoginSelected(Authenticator.WEB_SNEI, getActivity());
                }
            });

            // The Google button is made visible only on success or on an error the user can
            // resolve; in any other case its visibility stays as the layout sets it.
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
            if (status == ConnectionResult.SUCCESS
                    || GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                SignInButton googleLogin = (SignInButton) view.findViewById(R.id.google_login_button);
                googleLogin.setVisibility(View.VISIBLE);
                googleLogin.setSize(SignInButton.SIZE_WIDE);
                googleLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLoginSelected(Authenticator.GOOGLE, getActivity());
                    }
                });
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        mLiveBackground.start();
        Analytics.createBuilder(AnalyticService.GOOGLE).setAccountType(AccountType.CLIENT)
                .setScreen(Screen.LOGIN_ACCOUNT_SELECTION_VIEW_NEW).reportEvents();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLiveBackground.destroy();
    }

    /**
     * To be called when a Login provider has been selected
     *
     * @param authenticator provider that identifies the login method
     */
    protected void onLoginSelected(Authenticator authenticator, Activity activity) {
        // Marks the terms of service as accepted before the network check, so this happens even
        // when the login then stops for lack of a connection.
        new Analytics.Configuration().setUserAcceptedTermsOfService(true);

        // With no connection only a long toast is shown; nothing is saved, reported or started.
        if (!SystemProxy.isConnected(activity)) {
            Toast.makeText(activity, R.string.login_failed_no_network, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            intent.putExtra("start_ui_extra", true);

            // Specify class depending on the selected authenticator
            switch (authenticator) {
                case GOOGLE:
                    intent.setClass(activity, GoogleProxyActivity.class);
                    break;
                case WEB_SNEI:
                    intent.setClass(activity, SneiWebLoginActivity.class);
                    break;
                // Any other authenticator returns here, without saving it, reporting an event or
                // starting an activity.
                default:
                    return;
            }

            // Reached only after a target activity class has been set.
            SharedPreferencesHelper.setAuthenticator(activity, authenticator);

            // The event label is the enum constant's name, for example "GOOGLE" or "WEB_SNEI".
            Event event = EventFactory
                    .createEvent(EventCategory.AUTHENTICATION, EventAction.LOGIN, authenticator.name());
            Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.CLIENT)
                    .addUserEvent(event)
                    .reportEvents();

            // The host activity starts the login, so request code 10 comes back to that activity's
            // onActivityResult.
            activity.startActivityForResult(intent, 10);

        }
    }

    /**
     * Fills the compound disclaimer string with the three link phrases. It then makes the
     * personal-data phrase a clickable span and turns the terms and privacy phrases into Linkify
     * links.
     */
    private void setUpLegalView(View view) {
        TextView termsOfUse = (TextView) view.findViewById(R.id.legal_terms_of_use);
        Resources res = getActivity().getResources();
        String terms = res.getString(R.string.lifelog_login_disclaimer_link_terms_txt);
        String personalData = res
                .getString(R.string.lifelog_login_disclaimer_link_personaldata_txt);
        String privacyPolicy = res
                .getString(R.string.lifelog_login_disclaimer_link_privacypolicy_txt);
        String termsOfUseString = res.getString(
                R.string.lifelog_login_disclaimer_links_compound_terms_personaldata_privacypolicy_txt,
                terms, personalData, privacyPolicy);

        // indexOf finds the first occurrence, and endIndex is the phrase's last character,
        // inclusive. Example: in "Read A, B and C" with personalData "B", startIndex and endIndex
        // are both 8. If the phrase is missing, startIndex is -1 and no span is added.
        int startIndex = termsOfUseString.indexOf(personalData);
        int endIndex = startIndex + personalData.length() - 1;
        if (startIndex >= 0 && endIndex <= termsOfUseString.length()) {
            // The span only receives taps when the TextView uses LinkMovementMethod.
            termsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
            // The SPANNABLE buffer type makes getText return a Spannable, which the cast on the
            // next line relies on.
            termsOfUse.setText(termsOfUseString, TextView.BufferType.SPANNABLE);
            Spannable s = (Spannable) termsOfUse.getText();
            ClickableSpan myClickableSpan = new ClickableSpan() {
                private static final String PERSONAL_DATA_DIALOG_FRAGMENT_TAG =
                        "personal_data_dialog_fragment";

                @Override
                public void onClick(View widget) {
                    DialogFragment newFragment = PersonalDataDialog.newInstance();
                    // A retained fragment instance is kept when the activity is recreated, for
                    // example on rotation.
                    newFragment.setRetainInstance(true);
                    // PersonalDataDialog is a platform android.app.DialogFragment, so it needs the
                    // platform fragment manager and not the support one.
                    newFragment.show(getActivity().getFragmentManager(),
                            PERSONAL_DATA_DIALOG_FRAGMENT_TAG);
                }
            };
            // setSpan's end is exclusive, hence endIndex + 1; in the example above the span covers
            // index 8 up to 9.
            s.setSpan(myClickableSpan, startIndex, endIndex + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Joins the two phrases as regex alternatives, so each occurrence of either phrase becomes
        // a link.
        Pattern pattern = Pattern.compile(terms + "|" + privacyPolicy);

        Linkify.TransformFilter transform = new Linkify.TransformFilter() {
            private static final String URL_TERMS_OF_USE = "http://www.vendor.example/terms-of-use-applications";
            private static final String URL_PRIVACY_POLICY = "http://www.vendor.example/privacy";

            @Override
            public String transformUrl(Matcher match, String url) {
                if (url.equalsIgnoreCase(terms)) {
                    url = URL_TERMS_OF_USE;
                } else if (url.equalsIgnoreCase(privacyPolicy)) {
                    url = URL_PRIVACY_POLICY;
                }
                return url;
            }
        };

        // Both target URLs already start with the given http scheme, so Linkify does not prefix
        // them again. The match filter is null, so every match is linked.
        Linkify.addLinks(termsOfUse, pattern, "http://", null, transform);
    }
}
