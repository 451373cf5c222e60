package com.velnenor.lifelog.activityengine.engine.wakeful;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * An IntentService implementation which sends message to recipient and then releases alarm wakelocks.
 */
public class WakefulIntentService extends IntentService {

    private static final String TAG = WakefulIntentService.class.getSimpleName();

    /**
     * Creates the service.
     */
    public WakefulIntentService() {
        super(WakefulIntentService.class.getSimpleName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            Parcelable messenger = intent.getParcelableExtra(WakefulReceiver.KEY_MESSENGER);
            Messenger listeningMessenger = (Messenger) messenger;
            Message message = Message.obtain();
            // Pass the delayed flag on to the receiving DelegatingHandler.
            if (intent.getBooleanExtra(DelegatingHandler.DELAYED, false)) {
                Bundle data = new Bundle();
                data.putBoolean(DelegatingHandler.DELAYED, true);
                message.setData(data);
            }
            try {
                // A RemoteException means the receiving handler no longer exists. The message is
                // then dropped, but the wake lock is still released below.
                listeningMessenger.send(message);
            } catch (RemoteException e) { // NOPMD
                // Ignore this
            }

            // Must run for every handled intent, since it releases the wake lock that
            // startWakefulService took in WakefulReceiver.onReceive.
            WakefulReceiver.completeWakefulIntent(intent);
        }
    }
}
