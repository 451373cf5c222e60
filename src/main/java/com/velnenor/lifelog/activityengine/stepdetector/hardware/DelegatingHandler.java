package com.velnenor.lifelog.activityengine.stepdetector.hardware;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * A handler that delegates work on a handled message to an inheriting class.
 */
public abstract class DelegatingHandler extends Handler {

    /**
     * Key in the message data marking a callback/message as delayed.
     */
    public static final String DELAYED = "delayed";

    /**
     * Final, so subclasses see a message only as the delayed flag passed to onMessage.
     */
    @Override
    public final void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // Only the presence of the key matters, not its value. A message without the key is not
        // delayed.
        boolean isDelayed = data != null && data.containsKey(DELAYED);
        onMessage(isDelayed);
    }

    /**
     * Callback on received message to handler
     * @param delayed is delayed or not, see {@link #DELAYED}
     */
    public abstract void onMessage(boolean delayed);
}
