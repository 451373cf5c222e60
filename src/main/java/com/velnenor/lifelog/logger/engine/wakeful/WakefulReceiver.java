package com.velnenor.lifelog.logger.engine.wakeful;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.velnenor.lifelog.logger.notification.StaminaModeNotificationHandler;

import java.util.concurrent.TimeUnit;

/**
 * Updates the registered Handler of the newly set ETA. All registrations are done by
 * putting a PendingIntent to the AlarmManager. The intent will be given a handler
 * through a Messenger and an ETA. When the ETA has expired, the AlarmManager will proceed with
 * dispatching the PendingIntent to the receiver. Since a PendingIntent can be equal to another even
 * if the extras differ, one can't create one registration for multiple receivers.
 * Therefore, a URI token is added to the registration.
 *
 * The receiver acquires a partial wake lock, and then hands of the message as Intent to
 * a WakefulIntentService by starting it. Inside that service the message is then dispatched to
 * the handler. (see {@link com.velnenor.lifelog.logger.engine.wakeful.WakefulIntentService})
 */
public class WakefulReceiver extends WakefulBroadcastReceiver {

    /**
     * registerUpdate and unregisterUpdate both build intents with this action so that they match
     * each other.
     */
    public static final String ACTION = "com.velnenor.lifelog.action.WAKEFUL";

    public static final String KEY_MESSENGER = "messenger";

    /**
     * Accepted deviation in milli seconds. A notification will be shown if the actual
     * alarm call has passed (eta + ACCEPTABLE_DEVIATION).
     */
    private static final long ACCEPTABLE_DEVIATION = TimeUnit.MINUTES.toMillis(5);

    /**
     * Together with the token URI this forms the intent data. Intent matching compares data and
     * type but not extras, so each token gets its own PendingIntent.
     */
    private static final String MIME_TYPE = "vnd.android.cursor.dir/vnd.sonymobile.wakeful";

    private static final String ETA_EXTRA = "eta_extra";

    /**
     * Marks an intent without an eta. No delay check is done for it.
     */
    private static final long INVALID_VALUE = -1;

    /**
     * Registers for an update after a certain period of time.
     * Each call must have a different token, otherwise the receiving end can't be certain
     * that one Handler is separate from another since the PendingIntent and its different extras
     * can't be used to understand what to deliver since it's value will be the same for all.
     *
     * @param context The context to use
     * @param eta The time in milliseconds from now when the update should be delivered.
     * @param handler The handler to deliver the update to.
     * @param token The token for this registration.
     */
    public static void registerUpdate(Context context, int eta, Handler handler, String token) {
        // Cancel any existing registration for the token.
        unregisterUpdate(context, token);
        // Action, data and type must equal those in unregisterUpdate, or the later cancel will not
        // find this PendingIntent.
        Intent intent = new Intent(ACTION);
        intent.putExtra(KEY_MESSENGER, new Messenger(handler));
        intent.setDataAndType(Uri.parse(token), MIME_TYPE);
        // elapsedRealtime keeps counting in sleep, matching ELAPSED_REALTIME_WAKEUP. An eta of
        // 20000 at 1,000,000 gives 1,020,000.
        long targetETA = SystemClock.elapsedRealtime() + eta;
        intent.putExtra(ETA_EXTRA, targetETA);
        // Request code 0 is shared by all registrations; the token tells them apart.
        // FLAG_UPDATE_CURRENT installs the new messenger and eta.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wakes the device at the exact target instead of letting the alarm be batched.
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, targetETA, pendingIntent);
    }

    /**
     * Unregisters a previous registration done by
     * {@link #registerUpdate(android.content.Context, int, android.os.Handler, String)}
     *
     * @param context The context to use.
     * @param token The token that was used by the registration to be cancelled.
     */
    public static void unregisterUpdate(Context context, String token) {
        Intent intent = new Intent(ACTION);
        intent.setDataAndType(Uri.parse(token), MIME_TYPE);
        // FLAG_NO_CREATE returns null when no matching registration exists, and then there is
        // nothing to cancel.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null.
            pendingIntent.cancel();
            AlarmManager alarmManager = (AlarmManager) context.
                    getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Parcelable messengerParcelable = intent.getParcelableExtra(WakefulReceiver.KEY_MESSENGER);
        Intent wakefulIntent = new Intent(context, WakefulIntentService.class);
        // Forwarded unchanged under the same key that WakefulIntentService reads.
        wakefulIntent.putExtra(KEY_MESSENGER, messengerParcelable);
        long eta = intent.getLongExtra(ETA_EXTRA, INVALID_VALUE);
        // For example, eta 1,020,000 and now 1,400,000 give a delay of 380,000 ms, which exceeds
        // the 300,000 ms limit.
        long delay = SystemClock.elapsedRealtime() - eta;
        // If we haven't received the alarm intent on time we should display a notification about
        // it, and mark the service intent with the DELAYED extra.
        if (eta != INVALID_VALUE && delay > ACCEPTABLE_DEVIATION) {
            StaminaModeNotificationHandler notificationHandler =
                    new StaminaModeNotificationHandler(context);
            notificationHandler.displayNotification();
            wakefulIntent.putExtra(DelegatingHandler.DELAYED, true);
        }
        // Takes a partial wake lock that is held until WakefulIntentService calls
        // completeWakefulIntent.
        WakefulReceiver.startWakefulService(context, wakefulIntent);
    }

}
