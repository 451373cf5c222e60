/*
 * Marks SmartBand sessions as removed unless their physical activity is sleep, changing the
 * holders in place and returning nothing.
 */
package com.velnenor.lifelog.logger.offline;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;

import java.util.List;

/**
 * This class marks all SmartBand sessions that are not sleep sessions as removed.
 */
public class SmartBandProcessor implements Processor {

    @Override
    public void process(List<SessionHolder> sessions) {
        for (SessionHolder sessionHolder : sessions) {
            // Holders that are already removed are skipped, so they keep their flag and other
            // sessions are left untouched.
            if (!sessionHolder.isRemoved()) {
                if (sessionHolder.getSession().isSmartBandSession()) {
                    if (ActivityType.SLEEP  != sessionHolder.getSession().getPhysicalActivity()) {
                        sessionHolder.setIsRemoved();
                    }
                }
            }
        }
    }
}
