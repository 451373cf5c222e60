/*
 * Reduces each handled message to one onMessage call, flagged delayed when the message's data
 * bundle holds the DELAYED key, whatever value that key has.
 */
package com.velnenor.lifelog.logger.stepdetector.hardware;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class DelegatingHandler extends Handler {

    public static final String DELAYED = "delayed";

    @Override
    public final void handleMessage(Message msg) {

        boolean isDelayed = false;
        Bundle data = msg.getData();
        if(data!=null && data.containsKey(DELAYED)){
            isDelayed = true;
        }
        onMessage(isDelayed);
    }

    public abstract void onMessage(boolean isDelayed);

}
