package com.velnenor.lifelog.logger.smartwear;

import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.logger.connecteddevices.SmartWearDataItem;

/**
 * Helper methods for smart wear data.
 */
public class SmartWearUtils {

    private SmartWearUtils() {
    }

    /**
     * Creates session object from the data given.
     * @param dataItem : SmartWearDataItem.
     * @return Session
     */
    public static Session createSessionFromDataItem(SmartWearDataItem dataItem) {
        return new Session(dataItem.getActivityType(),
                dataItem.getSourceInfo().toJSON(),
                dataItem.getStartTime(),
                dataItem.getEndTime(),
                dataItem.getSleepState().toServerValue());
    }

    /**
     * Asks the band host apps to send what their bands hold now (the force refresh broadcast);
     * their new rows then reach the logger through its content observers. Written from its
     * caller, SmartWearLogger.flush.
     * @param context : Context.
     */
    public static void refresh(Context context) {
        context.sendBroadcast(new Intent(Smartwear.Intents.ACTION_FORCE_REFRESH));
    }
}
