/*
 * Routing entry point with no layout of its own. It reports an application start event whose mode
 * depends on the intent action, creates the notification channels, then picks the first screen,
 * launches it with a clear-task flag and finishes. A user with a non-empty username goes to the
 * bookmark list, the graph or the timeline, depending on the action. Otherwise, onboarding runs in
 * order: tour, then privacy policy, then account creation.
 */
package com.velnenor.lifelog.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.ui.BookmarkListActivity;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.ui.graph.GraphActivity;
import com.velnenor.lifelog.ui.hint.TakeTourActivity;
import com.velnenor.lifelog.utils.NotificationUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

public class StartActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Analytics.ReportBuilder reporter = Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT);

        String action = intent.getAction();
        Event event;

        // An intent with no action is reported as INTERNAL, ACTION_MAIN as DEFAULT, and every
        // other action as EXTERNAL.
        if (action != null) {
            switch (action) {
                case Intent.ACTION_MAIN:
                    event = EventFactory.createEvent(
                            EventCategory.APPLICATION, EventAction.START, EventFactory.StartMode.DEFAULT
                    );
                    break;

                // Both named actions fall through to default, so they produce the same EXTERNAL
                // event as an unknown action.
                case "com.velnenor.smartwear.intent.action.START_BOOKMARK_LIST":
                case "com.velnenor.smartwear.intent.action.EDIT_GRAPH_ACTIVITY":
                default:
                    event = EventFactory.createEvent(
                            EventCategory.APPLICATION, EventAction.START, EventFactory.StartMode.EXTERNAL
                    );
                    break;
            }

        } else {
            event = EventFactory.createEvent(
                    EventCategory.APPLICATION, EventAction.START, EventFactory.StartMode.INTERNAL
            );
        }

        // Reporting happens before routing, so the start event is sent whichever screen is chosen.
        reporter.addUserEvent(event).reportEvents();

        // create notification channels
        NotificationUtils.createNotificationChannels(getApplicationContext());

        // Route to the first screen depending on the signed-in user, the intent action and
        // the onboarding state.
        Context context = getApplicationContext();
        Bundle bundle = intent.getExtras();

        User currentUser = User.getUser(context, false);
        // A null or empty username both count as signed out, since TextUtils.isEmpty treats them
        // alike.
        String username = currentUser.getUsername();

        Intent homeIntent;
        if (!TextUtils.isEmpty(username)) {
            // The bookmark action is matched exactly, while the graph action below ignores case;
            // for example, the bookmark action with extras opens BookmarkListActivity carrying the
            // same extras, and extras are copied only when present.
            if ("com.velnenor.smartwear.intent.action.START_BOOKMARK_LIST".equals(action)) {
                homeIntent = new Intent(context, BookmarkListActivity.class);
                if (bundle != null) {
                    homeIntent.putExtras(bundle);
                }
            } else if ("com.velnenor.smartwear.intent.action.EDIT_GRAPH_ACTIVITY".equalsIgnoreCase(action)) {
                homeIntent = new Intent(context, GraphActivity.class);
                if (bundle != null) {
                    homeIntent.putExtras(bundle);
                }
            } else {
                // MAIN, a null action or any unlisted action opens the timeline, and any incoming
                // extras are dropped.
                homeIntent = new Intent(context, TimelineActivity.class);
            }
        } else {
            // The checks run in onboarding order; for example, a dismissed tour with the privacy
            // screen not yet shown routes to PrivacyPolicyActivity.
            if (!SharedPreferencesHelper.isAppIntroductionDismissed(context)) {
                homeIntent = new Intent(context, TakeTourActivity.class);
            } else if (!SharedPreferencesHelper.shownPrivacyScreenAlready(context)) {
                homeIntent = new Intent(context, PrivacyPolicyActivity.class);
            } else {
                homeIntent = new Intent(context, CreateAccountActivity.class);
            }
        }
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(homeIntent);

        // Finishing removes this routing screen, so it is not kept in the back stack behind the
        // chosen screen.
        finish();
    }
}
