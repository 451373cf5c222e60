/*
 * A three-step hint walkthrough for manual sleep entries, run as its own activity. Callers build
 * the launch intent with createIntent, passing screen points for the add, edit and info controls;
 * getFeatureHintList reads them back from the intent and returns hints in that order, or null when
 * a point key is absent. Every step uses the sleep dark color with white text, a SHOWN event is
 * reported on create, and cancelling and finishing both set the same dismissed flag in shared
 * preferences.
 */
package com.velnenor.lifelog.ui.feature.hint;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.ui.feature.hint.base.AbstractHintSequenceActivity;
import com.velnenor.lifelog.ui.feature.hint.base.FeatureHint;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * TargetApi(21) silences lint for the tint-list calls used in the highlight views; it adds no
 * runtime check.
 */
@TargetApi(21)
public class SleepHintSequenceActivity extends AbstractHintSequenceActivity implements
        View.OnClickListener {

    /**
     * Bundle keys written by createIntent and read back by hasAllExtras and getFeatureHintList.
     */
    private static final String EXTRA_POINT_ADD = "EXTRA_POINT_ADD";
    private static final String EXTRA_POINT_EDIT = "EXTRA_POINT_EDIT";
    private static final String EXTRA_POINT_INFO = "EXTRA_POINT_INFO";

    public static Intent createIntent(Context context, PointF pointAdd, PointF pointEdit,
            PointF pointInfo) {
        final Intent intent = new Intent(context, SleepHintSequenceActivity.class);
        final Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_POINT_ADD, pointAdd);
        extras.putParcelable(EXTRA_POINT_EDIT, pointEdit);
        extras.putParcelable(EXTRA_POINT_INFO, pointInfo);
        intent.putExtras(extras);
        // NO_ANIMATION suppresses the window transition, so the hint screen appears without an
        // enter animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * Checks key presence only: a key stored with a null PointF still counts, so any intent from
     * createIntent passes.
     */
    private static boolean hasAllExtras(final Bundle bundle) {
        return bundle.containsKey(EXTRA_POINT_ADD)
            && bundle.containsKey(EXTRA_POINT_EDIT)
            && bundle.containsKey(EXTRA_POINT_INFO);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendAnalyticsEvent(EventCategory.FEATURE_HINT, EventAction.SHOWN,
                EventLabel.SLEEP_FEATURE_HINT );
    }

    /**
     * Ignores the list and index, so every step of the sequence has the same sleep background;
     * getTextColorForIndex likewise gives white for every step.
     */
    @Override
    protected int getBackgroundColorForIndex(final List<FeatureHint> featureHints, final int index) {
        return ActivityType.SLEEP.getPrimaryDarkColor();
    }

    @Override
    protected int getTextColorForIndex(final List<FeatureHint> featureHints, final int index) {
        return Color.WHITE;
    }

    /**
     * Cancelling and finishing set the same flag, so the hint counts as dismissed however the user
     * leaves the sequence.
     */
    @Override
    protected void onSequenceCancelled() {
        SharedPreferencesHelper.setManualSleepFeatureHintDismissed(this, true);
    }

    @Override
    protected void onSequenceFinished() {
        SharedPreferencesHelper.setManualSleepFeatureHintDismissed(this, true);
    }

    @Override
    public List<FeatureHint> getFeatureHintList(Context context, Intent intent) {
        final List<FeatureHint> featureHints;
        // Hints are added in the fixed order add, edit, info, so index 0 is add sleep; if any key
        // is missing the result is null rather than a partial list.
        final Bundle extras = intent.getExtras();
        if (!hasAllExtras(extras)) {
            featureHints = null;
        } else {
            featureHints = new ArrayList<>();
            final PointF addPoint = extras.getParcelable(EXTRA_POINT_ADD);
            featureHints.add(new FeatureHint(context.getString(R.string.hint_bubble_title_add_sleep),
                context.getString(R.string.hint_bubble_body_add_sleep),
                    addPoint,
                    new FeatureHint.HighlightViewCreator() {
                        @Override
                        public View create(final Context ctx) {
                            int padding = ctx.getResources()
                                    .getDimensionPixelOffset(R.dimen.default_margin_large);

                            // The accent color is resolved when the view is created and applied as
                            // a background tint over the circle drawable, giving a round
                            // accent-colored add button.
                            int color = ContextCompat.getColor(ctx, R.color.default_accent_color);

                            final ImageView addSleep = new ImageView(ctx);
                            addSleep.setImageResource(R.drawable.ic_add);
                            addSleep.setBackground(ContextCompat.getDrawable(ctx,R.drawable.circle));
                            addSleep.setBackgroundTintList(ColorStateList.valueOf(color));
                            addSleep.setPadding(padding, padding, padding, padding);
                            addSleep.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            return addSleep;
                        }
                    }));

            final PointF editPoint = extras.getParcelable(EXTRA_POINT_EDIT);
            featureHints.add(new FeatureHint(context.getString(R.string.hint_bubble_title_edit_sleep),
                    context.getString(R.string.hint_bubble_body_edit_sleep),
                    editPoint,
                    new FeatureHint.HighlightViewCreator() {
                        @Override
                        public View create(final Context ctx) {
                            int padding = ctx.getResources()
                                    .getDimensionPixelOffset(R.dimen.default_margin_large);
                            final ImageView editSleep = new ImageView(ctx);
                            editSleep.setImageResource(R.drawable.ic_manual_edit);
                            // Bottom padding is half the others, so the icon sits slightly lower
                            // than it would if centered with even padding.
                            editSleep.setPadding(padding, padding, padding, padding / 2);
                            editSleep.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            return editSleep;

                        }
                    }));

            final PointF infoPoint = extras.getParcelable(EXTRA_POINT_INFO);
            featureHints.add(new FeatureHint(context.getString(R.string.hint_bubble_title_more_info),
                    context.getString(R.string.hint_bubble_body_more_info),
                    infoPoint,
                    new FeatureHint.HighlightViewCreator() {
                        @Override
                        public View create(final Context ctx) {
                            // Uses the action bar item padding rather than the large margin used
                            // by the other two highlights.
                            int padding = ctx.getResources()
                                    .getDimensionPixelOffset(
                                            R.dimen.default_action_bar_item_padding);

                            int color = ContextCompat.getColor(ctx, R.color.black_alpha_54);

                            final ImageView infoImage = new ImageView(ctx);
                            infoImage.setImageResource(R.drawable.ic_graph_info_white);
                            // The info drawable is tinted with black_alpha_54 through an image
                            // tint list, which recolors the icon itself rather than its
                            // background.
                            infoImage.setImageTintList(ColorStateList.valueOf(color));
                            infoImage.setPadding(padding, padding, padding, padding);
                            infoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            return infoImage;
                        }
                    }));
        }
        return featureHints;
    }

    /**
     * Same reporting path as in the edit-goal dialog: one event built and sent straight away
     * through Google analytics under the client account type.
     */
    private void sendAnalyticsEvent(EventCategory category, EventAction action, EventLabel label) {
        Event event = EventFactory.createEvent(category, action, label);

        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }
}
