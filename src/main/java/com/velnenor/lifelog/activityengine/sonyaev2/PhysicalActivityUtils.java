/*
 * Translates one prediction from the native activity library into an ActivityResult holding a
 * single activity type and a 0 to 100 score. The numeric class index picks a name from a fixed
 * table, and the name selects the ActivityType. The library's fractional confidence is scaled by
 * 100 and rounded. NONE and INVALID both become IGNORED, which callers use to drop the prediction.
 */
package com.velnenor.lifelog.activityengine.sonyaev2;

import com.draratro.activityenginev2.IntrfcAEv2;
import com.velnenor.lifelog.activityengine.engine.model.ActivityResult;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;

public class PhysicalActivityUtils {

    private static final String TAG = PhysicalActivityUtils.class.getSimpleName();

    /**
     * Order matters because predclass is used directly as an index, so 0 is NONE and 6 is INVALID;
     * an index outside 0..6 throws ArrayIndexOutOfBoundsException before the switch is reached.
     */
    private final static String[] classNames = {
            "NONE", "STAY", "WALK", "RUN", "VEHICLE", "BICYCLE", "INVALID"
    };

    private PhysicalActivityUtils() { }


    public static ActivityResult extractResult(IntrfcAEv2.Aev2Out output) {
        ActivityResult result = new ActivityResult();
        switch (classNames[output.predclass]) {
            case "STAY":
                // Example: a predscore of 0.874 gives 87.4, which rounds to 87.
                result.addType(ActivityType.STILL, Math.round(output.predscore * 100));
                break;
            case "BICYCLE" :
                result.addType(ActivityType.BICYCLE, Math.round(output.predscore * 100));
                break;
            case "VEHICLE" :
                result.addType(ActivityType.TRANSPORTATION, Math.round(output.predscore * 100));
                break;
            case "NONE":
                // fall through
            case "INVALID" :
                result.addType(ActivityType.IGNORED, Math.round(output.predscore * 100));
                break;
            case "WALK" :
                result.addType(ActivityType.WALK, Math.round(output.predscore * 100));
                break;
            case "RUN" :
                result.addType(ActivityType.RUN, Math.round(output.predscore * 100));
                break;
            // Every name in the table has a case, so this is reached only if the table gains a
            // name without a matching case.
            default:
                throw new RuntimeException("Missed support for case : " + output.predclass);
        }
        return result;
    }
}
