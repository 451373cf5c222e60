/*
 * Shows a start screen whose button opens LifelogIntroActivity for a result and reports the tap to
 * analytics. When the intro comes back finished or skipped, this screen opens
 * PrivacyPolicyActivity and closes itself. Otherwise it stays open, so the user can start the tour
 * again.
 */
package com.velnenor.lifelog.ui.hint;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.velnenor.lifelog.login.PrivacyPolicyActivity;

/**
 * This activity provides the user a button to start the lifelog intro.
 */
public class TakeTourActivity extends AppCompatActivity {

    /**
     * Lets onActivityResult tell the intro's result apart from any other request this activity
     * makes.
     */
    private static final int REQUEST_CODE_TOUR = 1336;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_tour);

        View takeTourButton = findViewById(R.id.main_take_tour_button);
        takeTourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnalyticsEvent(EventLabel.TAKE_TOUR_BUTTON);
                Intent intent = new Intent(TakeTourActivity.this, LifelogIntroActivity.class);
                startActivityForResult(intent, REQUEST_CODE_TOUR);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reports the LIFELOG_INTRODUCTION screen, the same one the intro activity reports, on
        // every start.
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.LIFELOG_INTRODUCTION)
                .reportEvents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_TOUR) {
            switch (resultCode) {
                // BACK (0) falls through with no action. It also equals Activity.RESULT_CANCELED,
                // the code delivered when the intro closes without setting a result, so in both
                // cases this screen stays open.
                case LifelogIntroActivity.ResultCode.FINISHED:
                case LifelogIntroActivity.ResultCode.SKIP:
                    startLoginActivity();
                    // Finishing removes this screen, so pressing back from the next screen doesn't
                    // return to the tour prompt.
                    finish();
                    break;
            }
        }
    }

    private void startLoginActivity() {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    /**
     * Builds a click event in the INTRODUCTION category with the given label and sends it in its
     * own report, the same way the intro activity reports its buttons.
     */
    private static void sendAnalyticsEvent(EventLabel label) {
        Event event = EventFactory.createEvent(
                EventCategory.INTRODUCTION, EventAction.CLICK, label);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }
}
