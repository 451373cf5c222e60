package com.velnenor.lifelog.logger.physical;

public class PhysicalLogUtils {

    private static final int MOTION_MASK = 0x3F;

    private PhysicalLogUtils() {
    }


    /**
     * Maps a motion type to an activity. Code 4 and every unlisted code map to IGNORED.
     */
    public static PhysicalActivityType toPhysicalActivityType(int motion) {
        PhysicalActivityType result;
        switch(motion) {
            // IGNORED
            case 4:
                result = PhysicalActivityType.IGNORED;
                break;

            // STILL
            case 0:
            case 11:
            case 12:
            case 13:
            case 14:
            // The value 0x3F only arrives here when passed directly, because extractMotionType
            // turns it into 0. Both map to STILL.
            case MOTION_MASK:
                result = PhysicalActivityType.STILL;
                break;

            // WALK
            case 2:
            case 9:
            case 10:
                result = PhysicalActivityType.WALK;
                break;
            // RUN
            case 3:
                result = PhysicalActivityType.RUN;
                break;

            // BICYCLE
            case 18:
                result = PhysicalActivityType.BICYCLE;
                break;

            // TRANSPORTATION
            case 15:
            case 16:
            case 17:
                result = PhysicalActivityType.TRANSPORTATION;
                break;
            default:
                result = PhysicalActivityType.IGNORED;
                break;
        }
        return result;
    }

    /**
     * Extracts the motion type from the low bits of the activity state.
     * A fully set mask is treated as motion type 0.
     *
     * @param state the activity state
     * @return the motion type
     */
    public static int extractMotionType(int state) {
        // Keeps the low 6 bits. For example, state 0x43 gives 3 (RUN), and 0x7F gives 0x3F, which
        // is returned as 0.
        int type = state & MOTION_MASK;
        if(type == MOTION_MASK) {
            return 0;
        }
        return type;
    }

}
