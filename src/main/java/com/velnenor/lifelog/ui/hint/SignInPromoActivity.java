/*
 * Shows a sign-in promotion screen with a toolbar up button and a sign-in button. Pressing the
 * button opens the login screen, reports a click event and finishes with RESULT_OK. Back and up
 * both finish with RESULT_CANCELED. Each onStart reports a screen view for this promotion.
 */
package com.velnenor.lifelog.ui.hint;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.login.LoginActivity;

/**
 * Activity promoting sign in, offering a button that launches the login screen.
 */
public class SignInPromoActivity extends AppCompatActivity {

    /**
     * Launches the sign in promo activity
     *
     * @param context
     *     The context to use for launching this activity
     */
    public static void launch(final Context context) {
        // Uses plain startActivity, so the result codes set later reach only callers that start
        // this activity for a result some other way.
        final Intent intent = new Intent(context, SignInPromoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_promo_layout);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.sign_in_promo_toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The title is cleared so the toolbar shows only the up affordance.
            ab.setTitle("");
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        final View button = findViewById(R.id.sign_in_promo_button);
        // The button is optional in the layout; without it the screen only offers back and up.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Login is launched before this activity finishes, so login appears in its
                    // place.
                    LoginActivity.launch(SignInPromoActivity.this);
                    sendAnalyticsEvent(EventCategory.PROMOTION, EventAction.CLICK, EventLabel.SIGN_IN_BUTTON);

                    // RESULT_OK tells a caller waiting for a result that the user chose to sign
                    // in.
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including when the user returns to this screen, so each return
        // counts as another screen view.
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.SIGN_IN_PROMOTION)
                .reportEvents();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;

        switch (item.getItemId()) {
        case android.R.id.home:
            // Up goes through onBackPressed so that it also ends with RESULT_CANCELED.
            onBackPressed();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    @Override
    public final void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Builds one event from the category, action and label and reports it to the Google service
     * under the client account type.
     */
    private static void sendAnalyticsEvent(
            final EventCategory category,
            final EventAction action,
            final EventLabel label) {

        final Event event = EventFactory.createEvent(category, action, label);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }
}
