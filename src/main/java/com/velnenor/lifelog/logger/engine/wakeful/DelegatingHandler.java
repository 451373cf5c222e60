package com.velnenor.lifelog.logger.engine.wakeful;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * A handler that does not allow for messages to be dispatched.
 * Instead there is an abstract onMessage method that must be implemented.
 */
public abstract class DelegatingHandler extends Handler {

    /**
     * Used while posting delayed messages through a bundle to let the receiver
     * know if the message that was received, was received on time or not.
     */
    public static final String DELAYED = "delayed";

    /**
     * The method to implement.
     *
     * @param wasDelayed True if the message was retained but send to late. False if it was sent
     *        when it was intended.
     */
    public abstract void onMessage(boolean wasDelayed);

    /**
     * Final, so every message goes through onMessage. The message's what, obj and arg fields are
     * ignored.
     */
    @Override
    public final void handleMessage(Message msg) {
        boolean wasDelayed = false;
        Bundle data = msg.getData();
        // Only the presence of the key counts, so DELAYED set to false still reads as delayed.
        if (data != null && data.containsKey(DELAYED)) {
            wasDelayed = true;
        }
        onMessage(wasDelayed);
    }

}
