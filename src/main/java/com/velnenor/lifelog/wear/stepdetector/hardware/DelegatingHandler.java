package com.velnenor.lifelog.wear.stepdetector.hardware;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Simple Handler abstract class delegating any message received by {@link DelegatingHandler#onMessage(boolean)}
 */
public abstract class DelegatingHandler extends Handler {

    /**
     * Bundle key whose presence alone marks a message as delivered late; its stored value is never
     * read.
     */
    public static final String DELAYED = "delayed";

    /**
     * Called when a message is received
     * @param isDelayed If the message was received more than {@link WakefulStepsCounterReceiver#ACCEPTABLE_DEVIATION } millis later than expected
     */
    public abstract void onMessage(boolean isDelayed);

    @Override
    public final void handleMessage(Message msg) {
        final Bundle data = msg.getData();
        // Message data with no such key counts as on time.
        final boolean isDelayed = data != null && data.containsKey(DELAYED);
        onMessage(isDelayed);
    }

}
