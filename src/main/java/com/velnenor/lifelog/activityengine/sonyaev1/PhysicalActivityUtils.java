package com.velnenor.lifelog.activityengine.sonyaev1;

import com.velnenor.lifelog.activityengine.engine.model.ActivityResult;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;

/**
 * Utilities extracting information or results from physical activity values.
 *
 */
public class PhysicalActivityUtils {

    /**
     * Keeps only the low six bits, so motion types run from 0 to 63 and higher bits are dropped.
     */
    private static final int MOTION_MASK = 0x003F;

    private PhysicalActivityUtils() {
    }

    /**
     * Extracts the highest likely ActivityResult from a PhysicalActivityResults int.
     *
     * @param physicalActivityResults the physical activity results. See LCLib
     * @return the highest likely ActivityResult with 100% probability.
     */
    public static ActivityResult extractResult(int physicalActivityResults) {
        // Every input gives exactly one type at 100. Codes not listed below, such as 1, 5 to 8 and
        // 19 to 63, fall to IGNORED.
        ActivityResult result = new ActivityResult();

        int motionType = extractMotionType(physicalActivityResults);
        // Several codes share one type: 9 and 10 are WALK; 0 and 11 to 14 are STILL; 15 to 17 are
        // TRANSPORTATION.
        switch (motionType) {
            case 0:
                result.addType(ActivityType.STILL, 100);
                break;
            case 2:
                result.addType(ActivityType.WALK, 100);
                break;
            case 3:
                result.addType(ActivityType.RUN, 100);
                break;
            case 4:
                result.addType(ActivityType.IGNORED, 100);
                break;
            case 9:
                result.addType(ActivityType.WALK, 100);
                break;
            case 10:
                result.addType(ActivityType.WALK, 100);
                break;
            case 11:
                result.addType(ActivityType.STILL, 100);
                break;
            case 12:
                result.addType(ActivityType.STILL, 100);
                break;
            case 13:
                result.addType(ActivityType.STILL, 100);
                break;
            case 14:
                result.addType(ActivityType.STILL, 100);
                break;
            case 15:
                result.addType(ActivityType.TRANSPORTATION, 100);
                break;
            case 16:
                result.addType(ActivityType.TRANSPORTATION, 100);
                break;
            case 17:
                result.addType(ActivityType.TRANSPORTATION, 100);
                break;
            case 18:
                result.addType(ActivityType.BICYCLE, 100);
                break;
            default:
                result.addType(ActivityType.IGNORED, 100);
                break;
        }

        return result;
    }

    /**
     * Extract the motionType of physical activity.
     *
     * @param physicalActivityResults the physical activity results. See LCLib
     * @return the motion part of the Physical Activity
     */
    public static int extractMotionType(int physicalActivityResults) {
        // Example: 0x0142 & 0x3F gives 0x02, which extractResult maps to WALK. The result is never
        // negative.
        return physicalActivityResults & MOTION_MASK;
    }
}
