package com.velnenor.lifelog.logger.stepdetector.hardware;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * This service is responsible of sending a message to the Handler that is passed here and make
 * sure it is sent while the wake lock is held.
 */
public class WakefulStepsCounterIntentService extends IntentService{
    public WakefulStepsCounterIntentService(){
        super(WakefulStepsCounterIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The Messenger wraps the HardwareStepCounter handler given to registerUpdate. Sending
        // delivers to that handler's thread.
        final Messenger messenger =
                (Messenger)intent.getParcelableExtra(WakefulStepsCounterReceiver.KEY_MESSENGER);
        Message msg = Message.obtain();
        // The flag is carried over by key presence only, which is all that DelegatingHandler
        // checks.
        if(intent.hasExtra(DelegatingHandler.DELAYED)){
            Bundle bundle = new Bundle();
            bundle.putBoolean(DelegatingHandler.DELAYED, true);
            msg.setData(bundle);
        }

        try {
            // A RemoteException is swallowed. The wake lock is still released below either way.
            messenger.send(msg);
        } catch (RemoteException e) {
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulStepsCounterReceiver.completeWakefulIntent(intent);
    }
}
