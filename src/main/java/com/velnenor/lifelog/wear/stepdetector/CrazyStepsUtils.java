package com.velnenor.lifelog.wear.stepdetector;

/**
 * Utility class to help detecting crazy steps.
 */
public class CrazyStepsUtils {

    private static final int UPPER_THRESHOLD_NOISY_STEPS = 300;

    /**
     * Checks if given steps is normal or if it might be crazy steps.
     * @param steps
     * @return true if steps is normal
     */
    public static boolean isNumberOfStepsNormal(Steps steps) {
        // Negative counts are never normal.
        if (steps.getNumberOfSteps() < 0) {
            return false;
        }
        long durationMillis = steps.getEndTime() - steps.getStartTime();
        // A zero or negative duration is rejected, which also keeps the division below from
        // dividing by zero.
        if (durationMillis <= 0) {
            return false;
        }
        // For example, 100 steps over 30000 ms is 0.5 min, giving 200 steps/min, which is normal.
        // 200 steps over the same span gives 400, which is rejected. Exactly 300 still counts as
        // normal.
        float durationMinutes = ((float) durationMillis / 1000f / 60f);
        float stepsPerMinute = (float)steps.getNumberOfSteps() / durationMinutes;

        if (stepsPerMinute > UPPER_THRESHOLD_NOISY_STEPS) {
            return false;
        }
        return true;
    }
}
