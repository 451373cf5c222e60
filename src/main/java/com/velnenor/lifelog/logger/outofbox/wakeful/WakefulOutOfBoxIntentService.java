/*
 * Runs on a worker thread after WakefulOutOfBoxReceiver starts it. It reads the Messenger and
 * message code that the receiver copied into the service intent, and sends a Message with that
 * code to the Handler behind the Messenger. Last, it releases the wake lock the receiver took.
 */
package com.velnenor.lifelog.logger.outofbox.wakeful;

import android.app.IntentService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

public class WakefulOutOfBoxIntentService extends IntentService {

    public WakefulOutOfBoxIntentService() {
        super(WakefulOutOfBoxIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Parcelable messengerParcelable = intent.getParcelableExtra(
                WakefulOutOfBoxReceiver.KEY_MESSENGER);
        Messenger messenger = (Messenger) messengerParcelable;
        int what = intent.getIntExtra(WakefulOutOfBoxReceiver.KEY_WHAT, -1);
        // -1 is the fallback when the receiver left KEY_WHAT out, so in that case no Message is
        // sent.
        if (what > -1) {
            try {
                Message msg = Message.obtain();
                msg.what = what;
                messenger.send(msg);
            } catch (RemoteException e) {
                Logger.d(LogcatCategory.OUT_OF_BOX,
                        "Remote exception in onHandleIntent : " + intent.toString());
            }
        }
        // This runs even when no Message was sent, so the wake lock is released in every path that
        // gets here.
        WakefulOutOfBoxReceiver.completeWakefulIntent(intent);
    }
}
