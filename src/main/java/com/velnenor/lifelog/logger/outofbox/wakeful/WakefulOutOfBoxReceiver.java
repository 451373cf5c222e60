/*
 * Schedules RTC_WAKEUP alarms, exact or windowed, that later deliver a Handler message code back
 * through a wake-locked service. Each category and what pair maps to one alarm through the
 * intent's data URI. Registering cancels that pair's old alarm first. onReceive hands the
 * Messenger and code on to WakefulOutOfBoxIntentService.
 */
package com.velnenor.lifelog.logger.outofbox.wakeful;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.v4.content.WakefulBroadcastReceiver;

public class WakefulOutOfBoxReceiver extends WakefulBroadcastReceiver {

    private static final String ACTION = "com.velnenor.lifelog.action.outofbox.WAKEFUL";
    private static final String MIME_TYPE = "vnd.android.cursor.dir/" +
            "vnd.sonymobile.outofbox.wakeful";

    static final String KEY_MESSENGER = "messenger";
    static final String KEY_WHAT = "what";

    public static void registerUpdate(Context context, long triggerAtMillis, Handler handler,
            String category, int what) {
        // The earlier alarm for the same category and what is cancelled first, so registering a
        // pair again replaces its alarm rather than adding one.
        unregisterUpdate(context, category, what);
        PendingIntent pendingIntent = createPendingIntent(context, handler, category, what);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    public static void registerWindowedUpdate(Context context, long triggerAtMillis,
                                              long windowSizeMillis, Handler handler,
                                              String category, int what) {
        unregisterUpdate(context, category, what);
        PendingIntent pendingIntent = createPendingIntent(context, handler, category, what);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The system may deliver anywhere in the window, e.g. a trigger of 60000 with a window of
        // 5000 fires between 60000 and 65000 in wall-clock milliseconds.
        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, triggerAtMillis, windowSizeMillis,
                pendingIntent);
    }

    private static PendingIntent createPendingIntent(Context context, Handler handler,
            String category, int what) {
        // -1 means "no code" when the value is read back in onReceive and in the service, so no
        // negative code is accepted.
        if (what < 0) {
            throw new IllegalArgumentException("what must not be negative");
        }
        Intent intent = new Intent(context, WakefulOutOfBoxReceiver.class).setAction(ACTION);
        intent.putExtra(KEY_MESSENGER, new Messenger(handler));
        intent.putExtra(KEY_WHAT, what);
        // Extras are ignored when PendingIntents are compared, so the data URI keeps pairs apart,
        // e.g. category "steps" with what 3 gives "steps.3". FLAG_UPDATE_CURRENT replaces the
        // extras, including the Messenger, of a matching intent.
        intent.setDataAndType(Uri.parse(category + "." + what), MIME_TYPE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public static void unregisterUpdate(Context context, String category, int what) {
        Intent intent = new Intent(context, WakefulOutOfBoxReceiver.class).setAction(ACTION);
        // Component, action, data and type must equal those in createPendingIntent or the lookup
        // below will not match.
        intent.setDataAndType(Uri.parse(category + "." + what), MIME_TYPE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            // FLAG_NO_CREATE returns null when nothing matching exists, so unregistering a pair
            // that was never set does nothing. Otherwise both the PendingIntent and any alarm
            // using it are cancelled.
            pendingIntent.cancel();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Parcelable messengerParcelable = intent.getParcelableExtra(KEY_MESSENGER);
        Intent serviceIntent = new Intent(context, WakefulOutOfBoxIntentService.class);
        serviceIntent.putExtra(KEY_MESSENGER, messengerParcelable);
        int what = intent.getIntExtra(KEY_WHAT, -1);
        if (what > -1) {
            serviceIntent.putExtra(KEY_WHAT, what);
        }
        // startWakefulService takes a wake lock before it starts the service, and the device stays
        // awake until the service calls completeWakefulIntent.
        startWakefulService(context, serviceIntent);
    }
}
