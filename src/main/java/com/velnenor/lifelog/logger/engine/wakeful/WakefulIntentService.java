package com.velnenor.lifelog.logger.engine.wakeful;

import android.app.IntentService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import com.velnenor.lifelog.logger.debug.logging.LogcatCategory;
import com.velnenor.lifelog.logger.debug.logging.Logger;

/**
 * An IntentService started by the WakefulReceiver while it holds a wake lock. It sends a
 * message to the handler given through the Messenger extra of the intent and then releases
 * the wake lock taken by the receiver.
 */
public class WakefulIntentService extends IntentService {

    /**
     * The system needs a no-argument constructor. The name labels the worker thread.
     */
    public WakefulIntentService() {
        super(WakefulIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This wraps the handler given to registerUpdate. send() queues the message on that
        // handler's looper.
        Parcelable messengerParcel = intent.getParcelableExtra(WakefulReceiver.KEY_MESSENGER);
        Messenger messenger = (Messenger) messengerParcel;
        // A message carrying the intent's extras. DelegatingHandler reads only its data bundle.
        Message message = Message.obtain();
        message.setData(intent.getExtras());
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Logger.d(LogcatCategory.DEFAULT, "Remote exception in onHandleIntent");
        }
        // Runs after a failed send too, so the wake lock taken in onReceive is always released.
        WakefulReceiver.completeWakefulIntent(intent);
    }

}
