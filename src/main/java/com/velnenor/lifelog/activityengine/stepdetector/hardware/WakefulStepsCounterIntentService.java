/*
 * Worker for WakefulStepsCounterReceiver: copies its delayed flag into a Message, sends it to the
 * caller's Messenger, and then releases the wake lock the receiver took.
 */
package com.velnenor.lifelog.activityengine.stepdetector.hardware;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class WakefulStepsCounterIntentService extends IntentService {

    public WakefulStepsCounterIntentService() {
        super(WakefulStepsCounterIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Messenger messenger = intent.getParcelableExtra(WakefulStepsCounterReceiver.KEY_MESSENGER);

        Message message = Message.obtain();
        if (intent.hasExtra("delayed")) {
            Bundle data = new Bundle();
            data.putBoolean("delayed", true);
            message.setData(data);
        }

        try {
            messenger.send(message);
        } catch (RemoteException remoteException) {
            // it is ok
        }
        // Runs after the send and after any send failure, so the wake lock taken by
        // startWakefulService is let go on both paths.
        WakefulStepsCounterReceiver.completeWakefulIntent(intent);
    }
}
