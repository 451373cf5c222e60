/*
 * Consent screen between sign-in and profile creation that reads the provider, ticket, username
 * and birth-date extras and shows the personal-data text for the account type. It also shows a
 * consent sentence whose privacy and terms words are turned into links. The accept button follows
 * the checkbox state and, when the device is online, forwards every extra unchanged to
 * CreateProfileActivity for a result. A RESULT_OK coming back finishes this screen with RESULT_OK
 * as well, so the whole chain closes together.
 */
package com.velnenor.lifelog.login;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.utils.TrackingUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Legal consent screen shown before creating an account
 */
public class LegalActivity extends Activity {

    private final static String TAG = LegalActivity.class.getName();

    /**
     * Link targets substituted by the transform filter for the matched terms and privacy words.
     */
    private static String URL_TERMS_OF_USE = "http://www.company.example/terms-of-use-applications";

    private static String URL_PRIVACY_POLICY = "http://www.company.example/privacy";

    private CheckBox mBox;

    private Button mAcceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal);

        Intent intent = getIntent();
        final String provider = intent.getStringExtra(CreateProfileActivity.PROVIDER_EXTRA);
        final String token = intent.getStringExtra(CreateProfileActivity.TOKEN_EXTRA);
        final String userName = intent.getStringExtra(CreateProfileActivity.USERNAME_EXTRA);
        // The birth date passes through untouched, keeping the 1-based month that
        // CreateProfileActivity expects.
        final int year = intent.getIntExtra(CreateProfileActivity.DOB_YEAR_EXTRA,
                CreateProfileActivity.DEFAULT_YEAR);
        final int month = intent.getIntExtra(CreateProfileActivity.DOB_MONTH_EXTRA,
                CreateProfileActivity.DEFAULT_MONTH);
        final int day = intent.getIntExtra(CreateProfileActivity.DOB_DAY_EXTRA,
                CreateProfileActivity.DEFAULT_DAY);

        // Requires both ticket and provider, a stricter check than CreateProfileActivity's, which
        // looks at the ticket only.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(provider)) {
            setResult(RESULT_CANCELED);
            finish();
        }

        mBox = (CheckBox) findViewById(R.id.disclaimer_checkbox);
        mAcceptButton = (Button) findViewById(R.id.legal_screen_accept);
        TextView termsAndConditions = (TextView) findViewById(R.id.terms_conditions_text);

        // Any provider other than google or qq-openid, null included, keeps the default account
        // label.
        String account = getString(R.string.lifelog_setup_profile_account_type_snei);
        if ("google".equals(provider)) {
            account = getString(R.string.lifelog_setup_profile_account_type_google);
        } else if ("qq-openid".equals(provider)) {
            account = getString(R.string.lifelog_setup_profile_account_type_qq);
        }

        TextView terms1 = (TextView) findViewById(R.id.terms_terms1);
        terms1.setText(getString(R.string.settings_about_detail_personal_data, account));
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked on each tap; when offline a toast appears and the user
                // stays on this screen.
                if (!LoginUtils.isOnline(LegalActivity.this)) {
                    Toast.makeText(LegalActivity.this, R.string.login_failed_no_network, Toast.LENGTH_LONG)
                            .show();
                } else {
                    Intent intent = new Intent(getApplicationContext(), CreateProfileActivity.class);
                    intent.putExtra(CreateProfileActivity.PROVIDER_EXTRA, provider);
                    intent.putExtra(CreateProfileActivity.TOKEN_EXTRA, token);
                    intent.putExtra(CreateProfileActivity.USERNAME_EXTRA, userName);
                    intent.putExtra(CreateProfileActivity.DOB_YEAR_EXTRA, year);
                    intent.putExtra(CreateProfileActivity.DOB_MONTH_EXTRA, month);
                    intent.putExtra(CreateProfileActivity.DOB_DAY_EXTRA, day);
                    startActivityForResult(intent, 0);
                }
            }
        });

        // The accept button is enabled exactly when the consent checkbox is checked.
        mBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAcceptButton.setEnabled(isChecked);
            }
        });

        Resources res = getResources();
        final String privacyPolicy = res.getString(R.string.lifelog_setup_concent_privacy_txt);
        final String terms = res.getString(R.string.lifelog_setup_concent_terms_txt);
        termsAndConditions.setText(res.getString(R.string.lifelog_setup_concent_txt,
                privacyPolicy, terms));

        // Matches either localized link word, as an alternation of the two strings, inside the
        // consent sentence built just above.
        Pattern pattern = Pattern.compile(privacyPolicy + "|" + terms);
        Linkify.TransformFilter transform = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                // Matching ignores case; a match that equals neither word is returned as it is.
                if (url.equalsIgnoreCase(privacyPolicy)) {
                    url = URL_PRIVACY_POLICY;
                } else if (url.equalsIgnoreCase(terms)) {
                    url = URL_TERMS_OF_USE;
                }
                return url;
            }
        };
        Linkify.addLinks(termsAndConditions, pattern, "http://", null, transform);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtils.initAndTrackPageView(getApplicationContext(), LegalActivity.class.getSimpleName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Propagates the profile screen's success to this screen's caller; results other than
        // RESULT_OK keep the user here.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
