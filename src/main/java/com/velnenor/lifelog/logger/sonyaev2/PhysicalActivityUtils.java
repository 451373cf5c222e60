/*
 * Converts one native activity-engine output into an ActivityResult that holds a single activity
 * type and its confidence as a percentage. Each known native class maps to exactly one
 * ActivityType. Both the "none" and "invalid" classes become IGNORED, and any other class throws.
 */
package com.velnenor.lifelog.logger.sonyaev2;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.engine.model.ActivityResult;
import com.velnenor.lifelog.logger.engine.model.ActivityType;
import com.velnenor.lifelog.tram.AE2NativeLibrary;

/**
 * Utility Class to extract ActivityResult information from AEv2Output.
 */
public class PhysicalActivityUtils {

    /**
     * Private constructor to prevent instantiation of this class.
     */
    private PhysicalActivityUtils() {
    }

    /**
     * The native score is scaled by 100 and rounded, e.g. a predscore of 0.734 gives 73.4, which
     * is stored as 73.
     */
    public static ActivityResult extractResult(AE2NativeLibrary.AEv2Output aev2Result) {
        ActivityResult activityResult = new ActivityResult();
        switch (aev2Result.predclass) {
            case AEV2_CLASS_STAY:
                activityResult.addType(ActivityType.STILL, Math.round(aev2Result.predscore * 100));
                break;

            case AEV2_CLASS_BICYCLE:
                activityResult.addType(ActivityType.BICYCLE,
                        Math.round(aev2Result.predscore * 100));
                break;

            case AEV2_CLASS_VEHICLE:
                activityResult.addType(ActivityType.TRANSPORTATION,
                        Math.round(aev2Result.predscore * 100));
                break;

            case AEV2_CLASS_NONE:
                // Only this class is logged before it is reported as IGNORED; invalid output gets
                // the same type without a log line.
                Logger.d(LogcatCategory.ACTIVITIES, "AEV2_CLASS_NONE detected!");
                activityResult.addType(ActivityType.IGNORED, Math.round(aev2Result.predscore * 100));
                break;

            case AEV2_CLASS_WALK:
                activityResult.addType(ActivityType.WALK, Math.round(aev2Result.predscore * 100));
                break;

            case AEV2_CLASS_RUN:
                activityResult.addType(ActivityType.RUN, Math.round(aev2Result.predscore * 100));
                break;

            case AEV2_CLASS_INVALID:
                activityResult.addType(ActivityType.IGNORED, Math.round(aev2Result.predscore * 100));
                break;

            default:
                // A native class with no case here stops processing with a RuntimeException, so
                // each new class needs its own mapping.
                throw new RuntimeException("Missed support for case : " + aev2Result.predclass);
        }
        return activityResult;
    }
}
