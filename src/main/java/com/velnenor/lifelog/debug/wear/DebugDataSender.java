/*
 * Sends a debug running-threshold value to wearables as a data item, leaving delivery to the
 * inherited DataSender.sendData.
 */
package com.velnenor.lifelog.debug.wear;

import android.content.Context;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.velnenor.lifelog.logger.wear.DataSender;

public class DebugDataSender extends DataSender {

    public DebugDataSender(Context context) {
        super(context);
    }

    /**
     * The threshold is put as an int under KEY_RUNNING_THRESHOLD at
     * PATH_DEBUG_SET_RUNNING_THRESHOLD. A receiver must use the same path and key to read it.
     */
    public void setRunningThreshold(int runningThreshold) {
        PutDataMapRequest putDataMapRequest = PutDataMapRequest
                .create(DebugWearConstants.PATH_DEBUG_SET_RUNNING_THRESHOLD);
        putDataMapRequest.getDataMap().putInt(DebugWearConstants.KEY_RUNNING_THRESHOLD,
                runningThreshold);
        sendData(null, putDataMapRequest.asPutDataRequest());
    }

}
