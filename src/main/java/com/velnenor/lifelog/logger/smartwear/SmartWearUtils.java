package com.velnenor.lifelog.logger.smartwear;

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
}
