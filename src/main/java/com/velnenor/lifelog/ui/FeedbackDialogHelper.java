/*
 * Decides when to ask the user to rate the app and builds that dialog. A single ask-again time in
 * shared preferences links the two: -1 means never ask, 0 means not yet set, and any other value
 * is the time in milliseconds after which asking is allowed. Each dialog choice rewrites that time
 * and reports a click event through the analytics builder. shouldShowFeedbackDialog reads the time
 * and sets the first deadline on its first call.
 */
package com.velnenor.lifelog.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.logger.debug.DebugUtils;
import com.velnenor.lifelog.utils.GoogleUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.concurrent.TimeUnit;

/**
 * Helper class that shows a feedback dialog asking the user if he or she wants to rate the app.
 */
public class FeedbackDialogHelper {

    public static final long FEEDBACK_DIALOG_DELAY = TimeUnit.SECONDS.toMillis(15);

    /**
     * Two days, or 172,800,000 ms, from the first check until the dialog may first show.
     */
    private static final long TIME_FOR_FIRST_ATTEMP = TimeUnit.DAYS.toMillis(2);
    /**
     * Eight days, or 691,200,000 ms, added to the current time when the user closes the dialog
     * without opting out, or cancels it.
     */
    private static final long RETRY_INTERVAL = TimeUnit.DAYS.toMillis(8);

    /**
     * Creates a feedback dialog and returns it.
     *
     * @param context
     *          the context.
     * @return the dialog.
     */
    public static AlertDialog createDialog(final Context context) {

        final Context appContext = context.getApplicationContext();

        // The builder and layout use the given context, while the button and cancel listeners use
        // only appContext.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AppCompat_Dialog);

        View dialogLayout = View.inflate(context, R.layout.dialog_rate_layout, null);
        // Checkbox in the custom layout; when it is checked, closing means never ask again.
        final AppCompatCheckBox checkbox =
                (AppCompatCheckBox) dialogLayout.findViewById(R.id.dialog_rate_checkbox);

        alertDialogBuilder.setTitle(R.string.feeback_dialog_title);
        alertDialogBuilder.setMessage(R.string.feeback_dialog_text);
        alertDialogBuilder.setView(dialogLayout);

        alertDialogBuilder.setPositiveButton(R.string.feedback_dialog_rate,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Rating also turns off future prompts.
                        launchGooglePlayRate(appContext);
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.feedback_dialog_close,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkbox.isChecked()) {
                            storeDontAsk(appContext);
                        } else {
                            storeTryAgain(appContext);
                        }
                    }
                });
        // Cancelling, by back press or an outside touch, counts as "try again", the same as
        // closing with the box unchecked.
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                storeTryAgain(appContext);
            }
        });
        return alertDialogBuilder.create();
    }

    private static void storeTryAgain(Context context) {
        long currentTime = System.currentTimeMillis();
        // For example, closing at time T stores T + 691,200,000, so shouldShowFeedbackDialog
        // returns false until eight days have passed.
        long newAskTime = currentTime + RETRY_INTERVAL;
        if (newAskTime != 0L) {
            SharedPreferencesHelper.setFeedbackDialogAskAgainTime(context, newAskTime);
            Event event = EventFactory.createEvent(EventCategory.INTERACTABLE,
                    EventAction.CLICK,
                    EventLabel.GOOGLE_PLAY_FEEDBACK_SELECTION_TRY_AGAIN);
            Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.CLIENT)
                    .addUserEvent(event)
                    .reportEvents();
        }
    }

    private static void storeDontAsk(Context context) {
        // -1 is the never-ask value that shouldShowFeedbackDialog checks first.
        SharedPreferencesHelper.setFeedbackDialogAskAgainTime(context, -1);
        Event event = EventFactory.createEvent(EventCategory.INTERACTABLE,
                EventAction.CLICK,
                EventLabel.GOOGLE_PLAY_FEEDBACK_SELECTION_DONT_ASK);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    private static void launchGooglePlayRate(Context context) {
        // Stored before the store page opens, so the prompt stays off whether or not the user
        // actually rates.
        SharedPreferencesHelper.setFeedbackDialogAskAgainTime(context, -1);
        GoogleUtils.showLifelogInGooglePlay(context);
        Event event = EventFactory.createEvent(EventCategory.INTERACTABLE,
                EventAction.CLICK,
                EventLabel.GOOGLE_PLAY_FEEDBACK_SELECTION_RATE);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    /**
     * Check whether the dialog should be shown.
     *
     * @param context
     *          the context.
     * @return true if the dialog should be shown.
     */
    public static boolean shouldShowFeedbackDialog(Context context) {

        final boolean result;

        // In debug mode the timing is ignored: the dialog shows whenever the user has not opted
        // out, and no first-time deadline is written.
        if (DebugUtils.shouldShowFeedbackDialog(context)) {

            // check 'dont ask'
            long askAgainTime = SharedPreferencesHelper.getFeedbackDialogAskAgainTime(context);
            result = (askAgainTime != -1);

        } else {

            // check 'try again' flag

            long askAgainTime = SharedPreferencesHelper.getFeedbackDialogAskAgainTime(context);
            long currentTime = System.currentTimeMillis();
            // check 'dont ask'
            if (askAgainTime == -1) {
                // Do not show feedback dialog.
                result = false;
            } else if (askAgainTime == 0) {
                // This is the very first time the dialog is accessed
                long firstTimeAsk = currentTime + TIME_FOR_FIRST_ATTEMP;
                // A first call at time T writes T + 172,800,000 and returns false. Later calls
                // before that time also return false, and the first call at or after it returns
                // true.
                SharedPreferencesHelper.setFeedbackDialogAskAgainTime(context, firstTimeAsk);
                // Do not show.
                result = false;
            } else if (askAgainTime > currentTime) {
                // It is not time to ask again, so don't show.
                result = false;
            } else {
                // The stored deadline has passed. It stays until a dialog choice replaces it, so
                // every later check returns true as well.
                result = true;
            }
        }
        return result;
    }
}
