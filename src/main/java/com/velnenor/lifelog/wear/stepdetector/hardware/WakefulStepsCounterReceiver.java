package com.velnenor.lifelog.wear.stepdetector.hardware;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.concurrent.TimeUnit;

/**
 * Receiver checking when the approximate time it was registered for arrives and sends the Messenger it received to the IntentService
 * started up coming from the Broadcast, marking it as delayed when it arrives too late.
 */
public class WakefulStepsCounterReceiver extends WakefulBroadcastReceiver {
    public static final String ACTION_STEPS = "com.velnenor.lifelog.wear.action.STEPS";
    public static final String KEY_MESSENGER = "messenger";
    private static final String ETA_EXTRA = "eta_extra";
    /**
     * One shared intent whose extras registerUpdate overwrites. Cancelling works with the same
     * intent because PendingIntent matching ignores extras.
     */
    private static final Intent ALARM_INTENT = new Intent(ACTION_STEPS);
    private static final long INVALID_VALUE = -1L;
    /**
     * Deliveries more than 5 minutes after the target time are flagged as delayed.
     */
    private static final long ACCEPTABLE_DEVIATION = TimeUnit.MINUTES.toMillis(5);

    /**
     * Schedules an alarm to be delivered precisely after the given time
     * @param context The context used to schedule the alarm
     * @param elapsedMillis Milliseconds from now after which the update should be called.
     * @param handler The handler receiving the update message
     */
    public static void registerUpdate(Context context, int elapsedMillis, Handler handler) {
        // At most one alarm exists: a new registration replaces any pending one and carries only
        // the latest handler's Messenger.
        unregisterUpdate(context);

        // Elapsed realtime keeps counting in deep sleep and ignores wall-clock changes, matching
        // ELAPSED_REALTIME_WAKEUP.
        final long targetETA = SystemClock.elapsedRealtime() + elapsedMillis;
        ALARM_INTENT.putExtra(KEY_MESSENGER, new Messenger(handler));
        ALARM_INTENT.putExtra(ETA_EXTRA, targetETA);

        // FLAG_UPDATE_CURRENT makes the PendingIntent carry the new Messenger and ETA extras.
        final PendingIntent wakeUp = PendingIntent.getBroadcast(context, 0, ALARM_INTENT,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, targetETA, wakeUp);
    }

    public static void unregisterUpdate(Context context) {
        // Matches the scheduled PendingIntent, so the cancel below removes the pending alarm.
        final PendingIntent wakeUp = PendingIntent.getBroadcast(context, 0, ALARM_INTENT,
                PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (wakeUp != null) {
            wakeUp.cancel();
            manager.cancel(wakeUp);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Parcelable parcelable = intent.getParcelableExtra(KEY_MESSENGER);
        final Intent service = new Intent(context, WakefulStepsCounterIntentService.class);
        service.putExtra(KEY_MESSENGER, parcelable);
        // Example: an ETA of 100000 received at 420000 gives a deviation of 320000 ms, above the
        // 300000 limit, so it is flagged. A missing ETA (-1) is never flagged.
        long eta = intent.getLongExtra(ETA_EXTRA, INVALID_VALUE);
        long deviation = SystemClock.elapsedRealtime() - eta;
        if (eta != INVALID_VALUE && deviation > ACCEPTABLE_DEVIATION) {
            // We were more than ACCEPTABLE_DEVIATION late
            service.putExtra(DelegatingHandler.DELAYED, true);
        }
        // Holds a wake lock until the service calls completeWakefulIntent.
        startWakefulService(context, service);
    }
}
