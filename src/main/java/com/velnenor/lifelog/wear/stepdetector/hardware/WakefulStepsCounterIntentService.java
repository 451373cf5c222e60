/*
 * Turns each wakeful alarm intent into an empty Message sent to the Messenger the receiver
 * attached, marking it delayed when the intent says so, then releases the receiver's wake lock.
 */
package com.velnenor.lifelog.wear.stepdetector.hardware;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * IntentService using the Messenger received from {@link WakefulStepsCounterReceiver}
 * to send a message, flagged as delayed when needed, to its handler
 */
public class WakefulStepsCounterIntentService extends IntentService {
    public WakefulStepsCounterIntentService() {
        super(WakefulStepsCounterIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Parcelable parcelable = intent.getParcelableExtra(WakefulStepsCounterReceiver.KEY_MESSENGER);
        Messenger messenger = (Messenger) parcelable;
        Message msg = Message.obtain();

        // Data is set only when delayed, because the handler checks only whether the key is
        // present and ignores its value.
        if (intent.hasExtra(DelegatingHandler.DELAYED)) {
            final Bundle msgData = new Bundle();
            msgData.putBoolean(DelegatingHandler.DELAYED, true);
            msg.setData(msgData);
        }
        try {
            messenger.send(msg);
        } catch (RemoteException ignore) {
        }
        // Reached even when send fails with RemoteException, so the wake lock still gets released.
        WakefulStepsCounterReceiver.completeWakefulIntent(intent);
    }
}
