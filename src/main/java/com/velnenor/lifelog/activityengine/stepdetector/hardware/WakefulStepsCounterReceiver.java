/*
 * Wakeful variant of the alarm scheduling: the exact alarm delivers a broadcast to this receiver
 * instead of starting a service directly. onReceive checks how late the alarm fired, copies the
 * caller's Messenger and a delayed flag into an Intent, and hands it to
 * WakefulStepsCounterIntentService under a wake lock that the service releases once the Message is
 * sent. registerUpdate cancels any earlier alarm for the same uuid before arming a new one.
 */
package com.velnenor.lifelog.activityengine.stepdetector.hardware;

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

public class WakefulStepsCounterReceiver extends WakefulBroadcastReceiver {
    private static final String ETA_EXTRA = "eta_extra";
    public static final String KEY_MESSENGER = "messenger";

    private static final long INVALID_VALUE = -1L;
    private static final long ACCEPTABLE_DEVIATION = TimeUnit.MINUTES.toMillis(5L);
    private static final String ACTION = "com.velnenor.lifelog.action.STEPS";
    private static final String MIME_TYPE = "vnd.android.cursor.dir/vnd.sonymobile.steps";

    public static void registerUpdate(Context context,
                                      long interval,
                                      Handler callbackHandler,
                                      String uuid) {
        unregisterUpdate(context, uuid);

        Intent stepIntent = new Intent(context, WakefulStepsCounterReceiver.class);
        // Action, uuid data and type all take part in PendingIntent matching, so unregisterUpdate
        // must set the same three values or it will not find this alarm.
        stepIntent.setAction(ACTION);
        stepIntent.putExtra(KEY_MESSENGER, new Messenger(callbackHandler));
        stepIntent.setDataAndType(Uri.parse(uuid), MIME_TYPE);

        long eta = SystemClock.elapsedRealtime() + interval;
        stepIntent.putExtra(ETA_EXTRA, eta);

        PendingIntent pi = PendingIntent.getBroadcast(context,
                0,
                stepIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, eta, pi);
    }

    public static void unregisterUpdate(Context context, String uuid) {
        Intent stepIntent = new Intent(context, WakefulStepsCounterReceiver.class);
        stepIntent.setAction(ACTION);
        stepIntent.setDataAndType(Uri.parse(uuid), MIME_TYPE);

        PendingIntent pi = PendingIntent.getBroadcast(context,
                0,
                stepIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (pi != null) {
            pi.cancel();
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Parcelable messenger = intent.getParcelableExtra(KEY_MESSENGER);
        Intent serviceIntent = new Intent(context, WakefulStepsCounterIntentService.class);
        serviceIntent.putExtra(KEY_MESSENGER, messenger);

        long eta = intent.getLongExtra(ETA_EXTRA, INVALID_VALUE);
        long deviation = SystemClock.elapsedRealtime() - eta;
        // Late by more than five minutes, e.g. due at 100,000 ms and received at 460,000 ms, adds
        // the flag; an Intent without the due-time extra is never flagged.
        if (eta != INVALID_VALUE && deviation > ACCEPTABLE_DEVIATION) {
            serviceIntent.putExtra("delayed", true);
        }

        // Holds a wake lock past onReceive so the device stays awake until the service calls
        // completeWakefulIntent.
        startWakefulService(context, serviceIntent);
    }
}
