package com.velnenor.lifelog.utils.kiip;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.CollectionKey;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.activityengine.model.LoggerFlavor;
import com.velnenor.lifelog.debug.DebugUtils;
import com.velnenor.lifelog.debug.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Poptart;

/**
 * This is an utility class intended to call kiip library. Some calls cannot be done if below conditions are not fulfilled
 * <ul>
 * <li>A compatible mcc must be set in the analytics collection backend</li>
 * <li>State is internally saved. I.e multiple calls of #{@link KiipWrapper#startSession(android.app.Activity, Kiip.Callback)}
 * will not result to any more initialization.</li>
 * </ul>
 */
class KiipWrapper {
    private static final boolean DEBUG_ALWAYS_ON = false;

    private static final String API_KEY = "YOUR_KIIP_API_KEY";
    private static final String API_SECRET = "YOUR_KIIP_API_SECRET";

    /**
     * Simple class names of activities that started a session, one entry per startSession call, so
     * duplicates are kept.
     */
    private static final List<String> sActivityList = new ArrayList<>();
    private static final Kiip.Callback sEmptyCallback = new Kiip.Callback() {
        @Override
        public void onFinished(Kiip kiip, Poptart poptart) {
        }

        @Override
        public void onFailed(Kiip kiip, Exception e) {
        }
    };

    private static boolean sInitiated;
    private static boolean sEnabledByMCC;
    private static int sSimNetworkMCC;

    /** Comma separated list of MCCs for which Kiip is enabled */
    private static String sEnabledMCCList;

    private KiipWrapper() {
    }

    /**
     * start a new session on the kiip server.
     */
    static synchronized void startSession(final Activity activity, Kiip.Callback callback) {
        Application app = activity.getApplication();
        if (isEnabled(app)) {
            ensureInitiated(app);
            Kiip.Callback kiipCallback = callback != null ? callback : sEmptyCallback;
            // Recorded before Kiip reports success, because endSession needs this entry to end the
            // session.
            sActivityList.add(getActivityClassIdentifier(activity));
            Kiip.getInstance().startSession(kiipCallback);
        }
    }

    static synchronized void endSession(final Activity activity, Kiip.Callback callback) {
        // Ends a session only for a recorded start. remove drops a single occurrence, so an
        // activity class that started twice needs two ends. Nothing happens if Kiip was disabled
        // at start.
        if (sInitiated && sActivityList.remove(getActivityClassIdentifier(activity))) {
            Kiip.Callback kiipCallback = callback != null ? callback : sEmptyCallback;
            Kiip.getInstance().endSession(kiipCallback);
        }
    }

    /**
     * Save (or 'tag') an action within your app as a Moment.
     * If you pass null into the callback, then you simply don't receive any information
     * about the result of the save.
     *
     * @param context  context whose application context is used.
     * @param name     moment name. This is registered to analytics.
     * @param callback callback to receive the result.
     */
    static synchronized void saveMoment(Context context, String name, Kiip.Callback callback) {
        // Requires a prior enabled startSession. Before that, the call is ignored and the callback
        // is never invoked.
        if (sInitiated) {
            Context appContext = context.getApplicationContext();
            if (isEnabled(appContext)) {
                Event event = EventFactory.createEvent(EventCategory.REWARD, EventAction.REQUESTED, name);
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();

                Kiip.Callback kiipCallback = callback != null ? callback : sEmptyCallback;
                Kiip.getInstance().saveMoment(name, kiipCallback);
            }
        }
    }

    private static String getActivityClassIdentifier(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    /**
     * Runs the init at most once per process. Thread safety relies on the synchronized caller.
     */
    private static void ensureInitiated(Application application) {
        if (!sInitiated) {
            Kiip.init(application, API_KEY, API_SECRET);
            // Development flavor builds put Kiip into test mode.
            if (Config.isCurrentFlavor(LoggerFlavor.DEVELOPMENT)) {
                Kiip.getInstance().setTestMode(true);
            }
            sInitiated = true;
        }
    }

    /***
     * @param context
     * @return whether Kiip is enabled for the current network MCC
     */
    private static boolean isEnabled(Context context) {
        // Comma separated MCC codes supplied by the analytics collection backend.
        String newEnabledMCCListString = (String) new Analytics.Container().getCollectionValue(CollectionKey.KIIP_ENABLED_MCC);
        // Configuration.mcc is 0 when no MCC is known, which keeps Kiip disabled below.
        int newSimNetworkMCC = context.getResources().getConfiguration().mcc;
        // Internal builds may override the SIM MCC through debug settings.
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            SettingsFragment.Mcc mcc = DebugUtils.getOverridenSimMCC(context);
            if (mcc != SettingsFragment.Mcc.UNDEFINED) {
                // overrules the sim values
                newSimNetworkMCC = mcc.getCode();
            }
        }

        // The result is cached and recomputed only when the MCC or the list string changes. The
        // initial state, MCC 0 with a null list, returns false without recomputing.
        if (newSimNetworkMCC != sSimNetworkMCC || !TextUtils.equals(sEnabledMCCList, newEnabledMCCListString)) {
            sEnabledMCCList = newEnabledMCCListString;
            sSimNetworkMCC = newSimNetworkMCC;

            if (TextUtils.isEmpty(sEnabledMCCList) || sSimNetworkMCC == 0) {
                sEnabledByMCC = false;
            } else {
                String simNetworkMCCString = String.valueOf(sSimNetworkMCC);
                sEnabledByMCC = false;
                // Entries must match exactly, without trimming. With the list "310,311" and MCC
                // 311 Kiip is enabled, but with "310, 311" it is not, because that entry is "
                // 311".
                for (String enabledMCC : sEnabledMCCList.split(",")) {
                    if (simNetworkMCCString.equals(enabledMCC)) {
                        sEnabledByMCC = true;
                        Logger.d(LogcatCategory.DEFAULT, "Kiip enabled by mcc");
                        break;
                    }
                }
            }
        }
        return sEnabledByMCC;

    }

}
