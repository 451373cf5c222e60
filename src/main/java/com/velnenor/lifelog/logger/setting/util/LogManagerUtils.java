package com.velnenor.lifelog.logger.setting.util;

import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsManager;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.LogType;
import com.velnenor.lifelog.logger.LoggerHostService;
import com.velnenor.lifelog.activityengine.model.IntentUtils;

/**
 * Contains support functions to handle the logger.
 */
public class LogManagerUtils {

    /**
     * Sends an action to the logger service.
     *
     * @param context The context of current application.
     * @param action The action to perform.
     * @param type The act log type, enum type <code>LogType</code>.
     */
    public static synchronized void sendActionToLogger(Context context, String action, LogType type) {
        // The explicit component and setPackage keep the intent within this application's own
        // package. The log type travels as its toString() value under "log_type".
        Intent intent = new Intent(context, LoggerHostService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(action);
        intent.putExtra("log_type", type.toString());
        IntentUtils.startServiceWithExceptionHandling(context, intent);
    }

    /**
     * Starts the logger in foreground mode.
     *
     * @param context The context for current application.
     */
    private static void startLoggerInForeground(Context context) {
        Intent intent = new Intent(context, LoggerHostService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("com.velnenor.lifelog.logger.intent.action.FOREGROUND");
        IntentUtils.startServiceWithExceptionHandling(context, intent);
    }

    /**
     * Stops the logger service.
     *
     * @param context The context for current application.
     */
    private static void stopLogger(Context context) {
        Intent intent = new Intent(context, LoggerHostService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("com.velnenor.lifelog.logger.intent.action.STOP");
        IntentUtils.startServiceWithExceptionHandling(context, intent);
    }

    /**
     * Enables all the available log functions.
     *
     * @param context The context for current application.
     */
    public static void enableAvailableLogs(Context context) {
        boolean foreground = false;
        for (LogType type : LogType.values()) {
            // The non-short-circuit |= makes every LogType go through enableLog. With || the loop
            // would stop sending ENABLE after the first available log. For example, with LOCATION
            // and SMARTWEAR both available, both get ENABLE and foreground ends up true.
            foreground |= enableLog(context, type);
        }
        // The service is put in the foreground only if at least one log was enabled. If no log
        // type is available, no intent is sent at all.
        if(foreground) {
            startLoggerInForeground(context);
        }
    }

    /**
     * Disables all the logs.
     *
     * @param context The context for current application.
     */
    public static void disableLogs(Context context) {
        // Each disable call pushes its own analytics event and sends DISABLE. STOP is sent last,
        // so the service receives it after the four DISABLE intents have been issued.
        disableLocationLog(context);
        disablePhysicalLog(context);
        disableApplicationLog(context);
        disableSmartWearLog(context);
        stopLogger(context);
    }

    /**
     * Enables the log if it's available.
     *
     * @param context The context for current application.
     * @param type The <code>LogType</code> of the log to enable.
     * @return <code>true</code> If the log was enabled.
     */
    private static boolean enableLog(Context context, LogType type) {
        SettingsManager settings = SettingsManager.getInstance(context);
        boolean foreground = false;
        // An unavailable log sends nothing and returns false. Callers use this to decide whether
        // to start the foreground mode.
        if (settings.isLogAvailable(type)) {
            Logger.d("LogManagerUtils enabling log " + type);
            sendActionToLogger(context, "com.velnenor.lifelog.logger.log.intent.action.ENABLE", type);
            foreground = true;
        }
        return foreground;
    }

    /**
     * Disables the specified log in the logger service.
     * @param context The context for current application.
     * @param type The <code>LogType</code> of the log to disable.
     */
    private static void disableLog(Context context, LogType type) {
        sendActionToLogger(context, "com.velnenor.lifelog.logger.log.intent.action.DISABLE", type);
    }

    /**
     * Enables the location log function.
     *
     * @param context The context for current application.
     */
    public static void enableLocationLog(Context context) {
        // The analytics event is pushed before the availability check inside enableLog. It is
        // recorded even when the log is not available, because the return value is ignored here.
        // Unlike enableAvailableLogs, this path never starts the logger in the foreground.
        GoogleAnalyticsManager gam = GoogleAnalyticsFactory.getManager(context,
                AnalyticsAccountType.LOGGER);
        Event event = EventFactory.createEvent(EventCategory.CONFIGURATION,
                EventAction.ENABLED,
                EventLabel.SETTINGS_LOCATION);
        gam.pushEvent(event);
        enableLog(context, LogType.LOCATION);
    }

    /**
     * Disables the location log function.
     *
     * @param context The context for current application.
     */
    public static void disableLocationLog(Context context) {
        // DISABLE is sent whether or not the log is available. There is no availability check on
        // the disable path.
        GoogleAnalyticsManager gam = GoogleAnalyticsFactory.getManager(context,
                AnalyticsAccountType.LOGGER);
        Event event = EventFactory.createEvent(EventCategory.CONFIGURATION,
                EventAction.DISABLED,
                EventLabel.SETTINGS_LOCATION);
        gam.pushEvent(event);
        disableLog(context, LogType.LOCATION);
    }

    /**
     * Enables the physical activity log function.
     *
     * @param context The context for current application.
     */
    public static void enablePhysicalLog(Context context) {
        GoogleAnalyticsManager gam = GoogleAnalyticsFactory.getManager(context,
                AnalyticsAccountType.LOGGER);
        Event event = EventFactory.createEvent(EventCategory.CONFIGURATION,
                EventAction.ENABLED,
                EventLabel.SETTINGS_ACTIVITY);
        gam.pushEvent(event);
        enableLog(context, LogType.PHYSICAL_ACTIVITY);
    }

    /**
     * Disables the physical activity log function.
     *
     * @param context The context for current application.
     */
    public static void disablePhysicalLog(Context context) {
        GoogleAnalyticsManager gam = GoogleAnalyticsFactory.getManager(context,
                AnalyticsAccountType.LOGGER);
        Event event = EventFactory.createEvent(EventCategory.CONFIGURATION,
                EventAction.DISABLED,
                EventLabel.SETTINGS_ACTIVITY);
        gam.pushEvent(event);
        disableLog(context, LogType.PHYSICAL_ACTIVITY);
    }

    /**
     * Enable application log.
     *
     * @param context The context for current application.
     */
    public static void enableApplicationLog(Context context) {
        GoogleAnalyticsManager gam = GoogleAnalyticsFactory.getManager(context,
                AnalyticsAccountType.LOGGER);
        Event event = EventFactory.createEvent(EventCategory.CONFIGURATION,
                EventAction.ENABLED,
                EventLabel.SETTINGS_APPLICATION);
        gam.pushEvent(event);
        enableLog(context, LogType.APPLICATION);
    }

    /**
     * Disable application log.
     *
     * @param context The context for current application.
     */
    public static void disableApplicationLog(Context context) {
        GoogleAnalyticsManager gam = GoogleAnalyticsFactory.getManager(context,
                AnalyticsAccountType.LOGGER);
        Event event = EventFactory.createEvent(EventCategory.CONFIGURATION,
                EventAction.DISABLED,
                EventLabel.SETTINGS_APPLICATION);
        gam.pushEvent(event);
        disableLog(context, LogType.APPLICATION);
    }

    /**
     * Enables Smart Wear log, if it is available.
     *
     * @param context The context for current application.
     */
    public static void enableSmartWearLog(Context context) {
        GoogleAnalyticsManager gam = GoogleAnalyticsFactory.getManager(context,
                AnalyticsAccountType.LOGGER);
        Event event = EventFactory.createEvent(EventCategory.CONFIGURATION,
                EventAction.ENABLED,
                EventLabel.SETTINGS_SMART_WEAR);
        gam.pushEvent(event);
        enableLog(context, LogType.SMARTWEAR);
    }

    /**
     * Disable Smart Wear log.
     *
     * @param context The context for current application.
     */
    public static void disableSmartWearLog(Context context) {
        GoogleAnalyticsManager gam = GoogleAnalyticsFactory.getManager(context,
                AnalyticsAccountType.LOGGER);
        Event event = EventFactory.createEvent(EventCategory.CONFIGURATION,
                EventAction.DISABLED,
                EventLabel.SETTINGS_SMART_WEAR);
        gam.pushEvent(event);
        disableLog(context, LogType.SMARTWEAR);
    }
}
