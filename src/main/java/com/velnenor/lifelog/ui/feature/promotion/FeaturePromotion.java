package com.velnenor.lifelog.ui.feature.promotion;

import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.ui.hint.MultiPageFeaturePromotion;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

/**
 * FeaturePromotion starts a MultiPageFeaturePromotion activity to feature new parts of the app.
 */
public class FeaturePromotion {

    private static final String VERSION_DESCRIPTION = "AUTO_SLEEP";
    private static final boolean IS_ENABLED = true;

    /** Increase this value when adding a FeaturePromotionScreen */
    public static final int VERSION = 2;

    private FeaturePromotion() {
        // do not allow instances
    }

    /**
     * Checks if there is a new promotion screen and launches it.
     *
     * @param context the Context to use
     */
    public static void launch(Context context) {
        // IS_ENABLED is a compile-time switch. When false, launch does nothing and leaves the
        // stored version untouched.
        if (IS_ENABLED && hasNewPromotion(context)) {
            // The version is stored before the activity starts. A second launch call, even one
            // made before the activity appears, then finds nothing new.
            SharedPreferencesHelper.setFeaturePromotionScreenLastShownVersion(context, VERSION);
            sendAnalyticsEvent(VERSION_DESCRIPTION);

            Intent intent = new Intent(context, MultiPageFeaturePromotion.class);
            context.startActivity(intent);
        }
    }

    /**
     * Marks the promotion of this version as already shown.
     *
     * @param context the Context to use.
     */
    public static void suppressPromotionVersion(Context context) {
        // Stores VERSION exactly as launch does, so no promotion opens until VERSION is raised.
        SharedPreferencesHelper.setFeaturePromotionScreenLastShownVersion(context, VERSION);
    }

    private static boolean hasNewPromotion(Context context) {
        // -1 is returned when nothing was stored yet, so on first run any VERSION of 0 or more
        // counts as new.
        int lastPromotionVersion = SharedPreferencesHelper.getFeaturePromotionScreenLastShownVersion(context, -1);
        return VERSION > lastPromotionVersion;
    }

    /**
     * Tracks the event when a new feature promotion activity is started.
     *
     * @param featureString A string representation of the new feature introduced
     *                      to the user on the promotion activity.
     */
    private static void sendAnalyticsEvent(String featureString) {
        // featureString becomes the event label. launch passes VERSION_DESCRIPTION.
        Event event = EventFactory.createEvent(EventCategory.FEATURE_PROMOTION, EventAction.SHOWN,
                featureString);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }
}
