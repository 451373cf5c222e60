/*
 * A single feature-hint dialog that points at the goal-edit control. The constructor passes the
 * target point on to AbstractHintDialog and then reports a SHOWN analytics event, so each
 * construction reports once. The overrides supply the steps color scheme and a FeatureHint whose
 * highlight is a padded goal-settings icon, built on demand from a context.
 */
package com.velnenor.lifelog.ui.feature.hint;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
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
import com.velnenor.lifelog.ui.feature.hint.base.AbstractHintDialog;
import com.velnenor.lifelog.ui.feature.hint.base.FeatureHint;

/**
 * TargetApi only silences lint for API 21 calls; it adds no check of the device version at
 * runtime.
 */
@TargetApi(21)
public class EditGoalHintDialog extends AbstractHintDialog {

    public EditGoalHintDialog(final Context context, PointF point) {
        super(context, point);
        sendAnalyticsEvent(EventCategory.FEATURE_HINT, EventAction.SHOWN,
                EventLabel.EDIT_GOAL_FEATURE_HINT);
    }

    /**
     * Ignores the hint argument, so every hint this dialog shows gets the steps activity's dark
     * primary color, paired with white text from getTextColor.
     */
    @Override
    protected int getBackgroundColor(final FeatureHint featureHint) {
        return ActivityType.STEPS.getPrimaryDarkColor();
    }

    @Override
    protected int getTextColor(final FeatureHint featureHint) {
        return Color.WHITE;
    }

    @Override
    protected FeatureHint getFeatureHint(final Context context, final PointF point) {
        return new FeatureHint(context.getString(R.string.hint_bubble_title_edit_goal),
                context.getString(R.string.hint_bubble_body_edit_goal),
                point,
                new FeatureHint.HighlightViewCreator() {
                    @Override
                    public View create(final Context context) {
                        // The same padding on all four sides; CENTER_INSIDE centers the icon and
                        // only shrinks it if it is larger than the padded area.
                        int padding = context.getResources()
                                .getDimensionPixelOffset(R.dimen.default_margin_large);
                        final ImageView goalEdit = new ImageView(context);
                        goalEdit.setImageResource(R.drawable.ic_goal_settings);
                        goalEdit.setPadding(padding, padding, padding, padding);
                        goalEdit.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        return goalEdit;
                    }
                });
    }

    /**
     * Builds the event from category, action and label and sends it at once through Google
     * analytics under the client account type.
     */
    private void sendAnalyticsEvent(EventCategory category, EventAction action, EventLabel label) {
        Event event = EventFactory.createEvent(category, action, label);

        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }
}
