/*
 * Decides when to offer the rating prompt and records the user's answer as one stored ask-again
 * time: -1 means never, 0 means not yet set, and any other value is the epoch millisecond after
 * which the prompt may show. shouldShowFeedbackDialog reads that value in one of two ways: under a
 * debug override, or, for users in a non-original variation of the rating experiment, after first
 * scheduling a two-day wait. The close, rate and cancel paths each rewrite the value. Close and
 * cancel pick a retry interval from the experiment variation, and choices are reported as
 * analytics events.
 */
package com.velnenor.lifelog.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.debug.DebugUtils;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.Experiment;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.Variation;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.concurrent.TimeUnit;

/**
 * Dialog that is only shown at dashboard until the user
 * rates or dismisses the dialog.
 */
public class FeedbackDialog extends DialogFragment {

    /**
     * Fragment tag used for identifying the dialog fragment.
     */
    public static final String FEEDBACK_DLG_FRAGMENT_TAG = "feedback_dialog_fragment";

    /**
     * Market URI opened by the rate button's view intent.
     */
    private static final String GOOGLE_PLAY_INTENT_DATA = "market://details?id=com.velnenor.lifelog";

    /**
     * Delay before showing the dialog.
     */
    public static final long FEEDBACK_DIALOG_DELAY = TimeUnit.SECONDS.toMillis(15);

    // State
    private boolean mDontAsk;

    /**
     * Wait before the first prompt; it is scheduled on the first check for a user in the
     * experiment.
     */
    private static final long TIME_FOR_FIRST_ATTEMP = TimeUnit.DAYS.toMillis(2);

    /**
     * Retry delay stored for the "seldom" variation.
     */
    private static final long RETRY_INTERVAL_SELDOM = TimeUnit.DAYS.toMillis(8);

    /**
     * Retry delay stored for the "often" variation.
     */
    private static final long RETRY_INTERVAL_OFTEN = TimeUnit.DAYS.toMillis(3);

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final View rootView = getActivity().getLayoutInflater().inflate(R.layout.feedback_dialog, null);

        Dialog dialog = new Dialog(getActivity());
        // Remove the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);

        CheckBox dontAsk = (CheckBox) rootView.findViewById(R.id.feedback_dont_ask);
        dontAsk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only remembered in memory until close is clicked; the checkbox itself writes
                // nothing to preferences.
                mDontAsk = isChecked;
            }
        });

        Button close = (Button) rootView.findViewById(R.id.feedback_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox decides between never asking again and scheduling a retry.
                if (mDontAsk) {
                    storeDontAsk(rootView.getContext());
                } else {
                    storeTryAgain(rootView.getContext());
                }
                dismiss();
            }
        });

        Button rate = (Button) rootView.findViewById(R.id.feedback_rate);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchGooglePlayRate(rootView.getContext());
                dismiss();
            }
        });

        return dialog;
    }

    private void storeTryAgain(Context context) {
        // Stays 0 for any variation other than "often" or "seldom", which leaves the stored time
        // untouched. Example: "often" at time T stores T plus three days.
        long time = 0;
        Variation var = GoogleAnalyticsFactory
                .getManager(context, AnalyticsAccountType.CLIENT)
                .getVariation(Experiment.RATE_LIFELOG_EXPERIMENT);

        if ("often".equals(var.getName())) {
            time = System.currentTimeMillis() + RETRY_INTERVAL_OFTEN;
        } else if ("seldom".equals(var.getName())) {
            time = System.currentTimeMillis() + RETRY_INTERVAL_SELDOM;
        }

        /* If the experiment was not active, no time should be saved */
        if (time != 0) {
            SharedPreferencesHelper.setFeedbackDialogAskAgainTime(context, time);
            Event event = EventFactory.createEvent(EventCategory.INTERACTABLE, EventAction.CLICK,
                    EventLabel.GOOGLE_PLAY_FEEDBACK_SELECTION_TRY_AGAIN);
            GoogleAnalyticsFactory
                    .getManager(context, AnalyticsAccountType.CLIENT).pushEvent(event);
        }
    }

    private void storeDontAsk(Context context) {
        // -1 is the value that shouldShowFeedbackDialog treats as never show.
        SharedPreferencesHelper.setFeedbackDialogAskAgainTime(context, -1);
        Event event = EventFactory.createEvent(EventCategory.INTERACTABLE, EventAction.CLICK,
                EventLabel.GOOGLE_PLAY_FEEDBACK_SELECTION_DONT_ASK);
        GoogleAnalyticsFactory
                .getManager(context, AnalyticsAccountType.CLIENT).pushEvent(event);
    }

    private void launchGooglePlayRate(Context context) {
        // Don't ask again after press the rate button
        // (user might change his mind later though if he stays no)
        SharedPreferencesHelper.setFeedbackDialogAskAgainTime(context, -1);
        // The intent views the market URI so an app that handles it can open the rating page.
        Uri uri = Uri.parse(GOOGLE_PLAY_INTENT_DATA);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the launched store screen out of the history once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // If no app handles the market URI, the exception is swallowed and no event is pushed, but
        // the -1 stored above still stops future prompts.
        try {
            startActivity(intent);
            Event event = EventFactory.createEvent(EventCategory.INTERACTABLE,
                    EventAction.CLICK, EventLabel.GOOGLE_PLAY_FEEDBACK_SELECTION_RATE);
            GoogleAnalyticsFactory
                    .getManager(context, AnalyticsAccountType.CLIENT).pushEvent(event);
        } catch (ActivityNotFoundException e) {
         // Do nothing, google play is required
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Backing out or touching outside the dialog counts as a try-again, the same as close
        // without the checkbox.
        storeTryAgain(getActivity().getApplicationContext());
    }

    public static boolean shouldShowFeedbackDialog(Context context) {
        boolean show = false;
        // With the debug setting on, variation and timing are ignored, and the dialog shows unless
        // the stored value is -1.
        boolean preferencesShowDialog = DebugUtils.shouldShowFeedbackDialog(context);
        if (preferencesShowDialog) { // override debug
            show = SharedPreferencesHelper.getFeedbackDialogAskAgainTime(context)
                    != -1;
        } else {
            Variation variation = GoogleAnalyticsFactory
                    .getManager(context, AnalyticsAccountType.CLIENT)
                    .getVariation(Experiment.RATE_LIFELOG_EXPERIMENT);
            // Users in the original variation never see the dialog on this path.
            if (!"original".equals(variation.getName())) {
                // this user is in the experiment with a non-original variation
                long askAgainTime = SharedPreferencesHelper.getFeedbackDialogAskAgainTime(context);
                long timeNow = System.currentTimeMillis();
                if (askAgainTime != -1) { // -1 means the user has pressed don't ask again
                    // The first check only schedules; it returns false, and the prompt can appear
                    // two days later at the earliest.
                    if (askAgainTime == 0) { // Not set
                        SharedPreferencesHelper
                                .setFeedbackDialogAskAgainTime(context,
                                        timeNow + TIME_FOR_FIRST_ATTEMP);
                    } else { // Probe alternate intervals
                        // Shows once the stored time is reached. Example: a first check at T
                        // stores T plus two days; a check one day later returns false, and one at
                        // or after T plus two days returns true.
                        show = !(askAgainTime > timeNow);
                    }
                }
            }
        }
        return show;
    }
}
