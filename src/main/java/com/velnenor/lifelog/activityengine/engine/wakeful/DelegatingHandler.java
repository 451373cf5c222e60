package com.velnenor.lifelog.activityengine.engine.wakeful;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * An extension to {@link Handler} class which separates messages from delayed alarms.
 */
public abstract class DelegatingHandler extends Handler {

    /**
     * A key for {@link Message}, whose value indicates that the Message is delayed.
     */
    public static final String DELAYED = "delayed";

    /**
     * Extracts the flag, indicating whether the message was delayed or was on time, and delegates
     * processing to {@link #onMessage(boolean)}.
     *
     * {@inheritDoc}
     */
    @Override
    public final void handleMessage(Message msg) {

        Bundle b = msg.getData();
        boolean delayed = false;

        // Only the key's presence is checked, not its stored boolean. WakefulIntentService adds
        // the key only when the alarm arrived late.
        if (b != null && b.containsKey(DELAYED)) {
            delayed = true;
        }

        onMessage(delayed);
    }

    /**
     * Processes the message.
     *
     * @param delayed Flag indicating whether the message was delayed.
     */
    public abstract void onMessage(boolean delayed);
}
