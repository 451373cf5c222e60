package com.velnenor.lifelog.activityengine.wear.debug;

import android.content.Context;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.velnenor.lifelog.activityengine.wear.DataSender;

/**
 * Debug specific DataSender.
 */
public class DebugDataSender extends DataSender {

    /**
     * Constructor.
     *
     * @param context The Context.
     */
    public DebugDataSender(Context context) {
        super(context);
    }

    /**
     * Sends a new running threshold value.
     *
     * @param threshold The new threshold value.
     */
    public void setRunningThreshold(int threshold) {
        // The threshold goes out as an int under KEY_RUNNING_THRESHOLD on the debug path. The
        // receiving side must read the same path and key.
        PutDataMapRequest dataMapRequest = PutDataMapRequest
                .create(DebugWearConstants.PATH_DEBUG_SET_RUNNING_THRESHOLD);

        dataMapRequest.getDataMap().putInt(DebugWearConstants.KEY_RUNNING_THRESHOLD,
                threshold);

        sendData(null, dataMapRequest.asPutDataRequest());
    }

}
