package com.velnenor.lifelog.activityengine.engine.wakeful;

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

import java.util.concurrent.TimeUnit;

/**
 * A BroadcastReceiver implementation which allows scheduling of alarms which are wakeful.
 */
public class WakefulReceiver extends WakefulBroadcastReceiver {

    /**
     * Action used by {@link Intent}.
     */
    private static final String ACTION = "com.velnenor.lifelog.action.WAKEFUL";

    /**
     * Type used by {@link Intent}.
     */
    private static final String MIME_TYPE = "vnd.android.cursor.dir/vnd.sonymobile.wakeful";

    /**
     * A key for {@link Messenger}.
     */
    public static final String KEY_MESSENGER = "messenger";

    /**
     * A key used when storing expected triggering time for alarm.
     */
    private static final String ETA_EXTRA = "eta_extra";

    /**
     * An alarm handled more than 5 minutes after its expected time is flagged as delayed.
     */
    private static final long ACCEPTABLE_DEVIATION = TimeUnit.MINUTES.toMillis(5);

    /**
     * Intents without ETA_EXTRA get this value and are never flagged as delayed.
     */
    private static final long INVALID_VALUE = -1;

    /**
     * Allows scheduling of one update at a time.
     *
     * @param context         A Context object.
     * @param intervalMs      The delay after which to trigger the callback, in ELAPSED_REALTIME time.
     * @param handler         A DelegatingHandler object.
     * @param tag             The unique tag for this update.
     */
    public static void registerUpdate(Context context, int intervalMs, Handler handler, String tag) {

        // Cancelling first keeps at most one pending alarm per tag.
        unregisterUpdate(context, tag);

        Intent intent = new Intent(context, WakefulReceiver.class);

        intent.setAction(ACTION);
        intent.putExtra(KEY_MESSENGER, new Messenger(handler));
        // Intents differing only in extras map to the same PendingIntent, so the tag as data Uri
        // is what tells updates apart. unregisterUpdate must set the same action, data and type to
        // find it.
        intent.setDataAndType(Uri.parse(tag), MIME_TYPE);
        long etaMs = SystemClock.elapsedRealtime() + intervalMs;
        intent.putExtra(ETA_EXTRA, etaMs);

        // FLAG_UPDATE_CURRENT replaces the extras (messenger and ETA) of a matching PendingIntent
        // with these new ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        // etaMs uses the same clock, so onReceive can measure lateness.
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, etaMs, pendingIntent);
    }

    /**
     * Cancels scheduling of update.
     *
     * @param context A Context object.
     * @param tag     A tag that was given when update was registered.
     */
    public static void unregisterUpdate(Context context, String tag) {

        Intent intent = new Intent(context, WakefulReceiver.class);
        intent.setAction(ACTION);
        intent.setDataAndType(Uri.parse(tag), MIME_TYPE);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so unregistering an
        // unknown tag does nothing.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_NO_CREATE);

        if (pendingIntent != null) {
            pendingIntent.cancel();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Parcelable messenger = intent.getParcelableExtra(KEY_MESSENGER);

        Intent serviceIntent = new Intent(context, WakefulIntentService.class);
        serviceIntent.putExtra(KEY_MESSENGER, messenger);

        long etaMs = intent.getLongExtra(ETA_EXTRA, INVALID_VALUE);
        // For example, an ETA of 100000 ms received at 500000 ms gives a delay of 400000, above
        // 300000, so the message is marked delayed.
        long delayMs = SystemClock.elapsedRealtime() - etaMs;
        if (etaMs != INVALID_VALUE && delayMs > ACCEPTABLE_DEVIATION ) {
            serviceIntent.putExtra(DelegatingHandler.DELAYED, true);
        }

        // Holds a wake lock until WakefulIntentService calls completeWakefulIntent.
        startWakefulService(context, serviceIntent);
    }
}
