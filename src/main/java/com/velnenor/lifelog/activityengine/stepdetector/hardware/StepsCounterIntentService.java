/*
 * Schedules a one-shot exact alarm that, after a given interval, starts this IntentService, which
 * then posts a Message back to the caller's Handler through a Messenger carried in the Intent.
 * registerUpdate clears any earlier alarm for the same uuid first, and unregisterUpdate rebuilds
 * the matching Intent to cancel it. The due time travels as an extra so the service can flag the
 * Message as delayed when it runs more than five minutes late. setExact fires once, so a repeating
 * update needs registerUpdate to be called again after each callback.
 */
package com.velnenor.lifelog.activityengine.stepdetector.hardware;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class StepsCounterIntentService extends IntentService {
    private static final String ETA_EXTRA = "eta_extra";
    public static final String KEY_MESSENGER = "messenger";

    private static final long INVALID_VALUE = -1L;
    private static final long ACCEPTABLE_DEVIATION = TimeUnit.MINUTES.toMillis(5L);
    private static final String MIME_TYPE = "vnd.android.cursor.dir/vnd.sonymobile.steps";

    public static void registerUpdate(Context context,
                                      long interval,
                                      Handler callbackHandler,
                                      String uuid) {
        unregisterUpdate(context, uuid);

        Intent stepIntent = new Intent(context, StepsCounterIntentService.class);
        stepIntent.putExtra(KEY_MESSENGER, new Messenger(callbackHandler));
        // The uuid as data and the fixed type make the Intent distinct per uuid for PendingIntent
        // matching, since extras are not compared; FLAG_UPDATE_CURRENT then swaps in the new
        // Messenger and due time.
        stepIntent.setDataAndType(Uri.parse(uuid), MIME_TYPE);

        long eta = SystemClock.elapsedRealtime() + interval;
        stepIntent.putExtra(ETA_EXTRA, eta);

        PendingIntent pi = PendingIntent.getService(context,
                0,
                stepIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, eta, pi);
    }

    public static void unregisterUpdate(Context context, String uuid) {
        Intent stepIntent = new Intent(context, StepsCounterIntentService.class);
        stepIntent.setDataAndType(Uri.parse(uuid), MIME_TYPE);

        PendingIntent pi = PendingIntent.getService(context,
                0,
                stepIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (pi != null) {
            pi.cancel();
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
        }
    }

    public StepsCounterIntentService() {
        super(StepsCounterIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Messenger messenger = intent.getParcelableExtra(KEY_MESSENGER);

        Message message = Message.obtain();

        long eta = intent.getLongExtra(ETA_EXTRA, INVALID_VALUE);
        long deviation = SystemClock.elapsedRealtime() - eta;
        // Example: due at 100,000 ms and handled at 460,000 ms is 360,000 ms late, above 300,000,
        // so the Message carries delayed=true; otherwise it is sent with no data.
        if (eta != INVALID_VALUE && deviation > ACCEPTABLE_DEVIATION) {
            Bundle data = new Bundle();
            data.putBoolean("delayed", true);
            message.setData(data);
        }

        try {
            messenger.send(message);
        } catch (RemoteException remoteException) {
            // it is ok
        }
    }
}
