package com.velnenor.lifelog.logger.stepdetector.hardware;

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
 * Schedules exact alarms that wake the device to read the steps while there are sessions open.
 * We only register for update if there are steps to count, and we unregister when there are no
 * more steps to count.
 * The intent used by both register and unregister is created once here, and the alarm is
 * received by this BroadcastReceiver, which hands the work to a wakeful service.
 */
public class WakefulStepsCounterReceiver extends WakefulBroadcastReceiver{

    public static final String KEY_MESSENGER = "messenger";

    private static final String ETA_EXTRA = "eta_extra";
    public static final String ACTION_STEPS = "com.velnenor.lifelog.action.STEPS";
    /**
     * This shared static Intent is mutated by registerUpdate. Register and unregister build their
     * PendingIntents from it with request code 0, so both match the same alarm. Extras do not take
     * part in that match.
     */
    private static final Intent ALARM_INTENT = new Intent(ACTION_STEPS);
    private static final long INVALID_VALUE = -1;

    private static final long ACCEPTABLE_DEVIATION = TimeUnit.MINUTES.toMillis(5);

    public static void registerUpdate(Context context, int delayInMillis,
                                      Handler handler){
        // Any pending alarm is cancelled first, so at most one is ever scheduled.
        unregisterUpdate(context);
        // elapsedRealtime keeps counting during sleep, matching the ELAPSED_REALTIME_WAKEUP alarm
        // type used below.
        long targetEta = SystemClock.elapsedRealtime()+delayInMillis;
        // The extras carry the target handler and the intended fire time to onReceive.
        ALARM_INTENT.putExtra(KEY_MESSENGER, new Messenger(handler));
        ALARM_INTENT.putExtra(ETA_EXTRA, targetEta);
        PendingIntent action = PendingIntent.getBroadcast(context, 0,
                ALARM_INTENT, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, targetEta, action);
    }

    public static void unregisterUpdate(Context context){
        // Both the PendingIntent and any alarm that matches it are cancelled.
        PendingIntent action = PendingIntent.getBroadcast(context, 0,
                ALARM_INTENT, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(action!=null) {
            action.cancel();
            alarmManager.cancel(action);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Parcelable messenger = intent.getParcelableExtra(KEY_MESSENGER);
        Intent newIntent = new Intent(context, WakefulStepsCounterIntentService.class);
        newIntent.putExtra(KEY_MESSENGER, messenger);
        // A missing eta yields INVALID_VALUE, which is never flagged as delayed.
        long eta = intent.getLongExtra(ETA_EXTRA, INVALID_VALUE);
        long difference = (SystemClock.elapsedRealtime()-eta);
        //Only set delayed if now is outside the acceptable window
        if (eta != INVALID_VALUE && difference > ACCEPTABLE_DEVIATION) {
            newIntent.putExtra(DelegatingHandler.DELAYED, true);
        }
        // The wake lock is held until the service calls completeWakefulIntent.
        startWakefulService(context, newIntent);
    }
}
