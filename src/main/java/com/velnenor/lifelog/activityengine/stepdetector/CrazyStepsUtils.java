package com.velnenor.lifelog.activityengine.stepdetector;

import static com.velnenor.lifelog.activityengine.logging.LogcatCategory.STEPDETECTOR;

import com.velnenor.lifelog.activityengine.logging.Logger;

/**
 * Screens step deltas by cadence. A delta must pass removeNoise and then isNumberOfStepsNormal
 * before it is reported.
 */
public class CrazyStepsUtils {

    /**
     * Lower threshold in steps per minute, if it is below this it is considered noise and
     * steps will be reported as zero.
     */
    private static final int LOWER_THRESHOLD_NOISY_STEPS = 4;

    /**
     * Upper threshold in steps per minute, above this the steps are considered crazy.
     */
    private static final int UPPER_THRESHOLD_NOISY_STEPS = 300;

    /** @param steps the steps to check
     * @return false if number of steps is "crazy" - i.e the number of steps per minute is higher
     *         than {@link #UPPER_THRESHOLD_NOISY_STEPS}, the number of steps is lower than 0 or
     *         the duration is not positive **/
    public static boolean isNumberOfStepsNormal(Steps steps) {

        // check number of steps
        long nbrOfSteps = steps.getNumberOfSteps();
        // A negative delta means the cumulative count went down between two readings.
        if (nbrOfSteps < 0) {
            Logger.d(STEPDETECTOR, "Crazy steps, number of steps:" + nbrOfSteps);
            return false;
        }

        // calculate number of steps per minute (cadence)
        long duration = steps.getEndTime() - steps.getStartTime();
        // Checked before dividing, so the cadence is never computed from a zero or negative
        // duration.
        if (duration <= 0) {
            Logger.d(STEPDETECTOR, "Crazy steps, duration: " + duration);
            return false;
        }

        // Example: 30000 ms gives 0.5 min, so 150 steps gives 300 spm. That passes, because the
        // check below is strictly greater than.
        float durationInMinutes = duration / 1000.0f / 60.0f;
        float stepsPerMinute = nbrOfSteps / durationInMinutes;

        if (stepsPerMinute > UPPER_THRESHOLD_NOISY_STEPS) {
            Logger.d(STEPDETECTOR, "Crazy steps per minute: " + stepsPerMinute);
            return false;
        }

        return true;
    }

    /**
     * Will remove noise from Steps object
     *
     * @param steps the steps to check
     * @return new Steps object with the same times, and zero steps if the duration is not
     *         positive or the cadence is below {@link #LOWER_THRESHOLD_NOISY_STEPS}
     */
    public static Steps removeNoise(Steps steps) {
        long duration = steps.getEndTime() - steps.getStartTime();
        long nbrOfSteps = 0;

        if (duration <= 0) {
            Logger.d(STEPDETECTOR, "Noisy steps, duration: " + duration);
            return new Steps(steps.getStartTime(), steps.getEndTime(), (int)nbrOfSteps);
        }

        float durationInMinutes = duration / 1000.0f / 60.0f;
        float stepsPerMinute = steps.getNumberOfSteps() / durationInMinutes;

        // Example: 3 steps over 60000 ms is 3 spm and gets zeroed; 4 spm is kept. A negative count
        // gives a negative cadence and is zeroed here too.
        if (stepsPerMinute < LOWER_THRESHOLD_NOISY_STEPS) {
            Logger.d(STEPDETECTOR, "Noisy steps per minute: " + stepsPerMinute);
            return new Steps(steps.getStartTime(), steps.getEndTime(), (int)nbrOfSteps);
        }

        Logger.d(STEPDETECTOR, "Noisy steps are OK");
        return new Steps(steps.getStartTime(), steps.getEndTime(), steps.getNumberOfSteps());
    }
}
