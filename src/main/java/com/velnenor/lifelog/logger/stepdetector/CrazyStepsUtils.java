package com.velnenor.lifelog.logger.stepdetector;

import android.content.Context;

import com.velnenor.lifelog.activityengine.stepdetector.Steps;
import com.velnenor.lifelog.logger.debug.logging.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Crazy hack for crazy steps utility
 */
public class CrazyStepsUtils {

    /**
     * Report normal number of steps to be below than 300 steps per minute. This is an approximation
     * used to report if the calculated steps are normal.
     */
    private static final int UPPER_THRESHOLD_NOISY_STEPS = 300;

    /**
     * check if the number of steps reported is normal or not
     */
    public static boolean isNumberOfStepsNormal(final Steps steps){
        // A negative step count or an interval of zero or less is never treated as normal. Only
        // positive intervals reach the rate check.
        boolean normal = false;
        if(steps.getNumberOfSteps()>=0){
            long interval = steps.getEndTime() - steps.getStartTime();
            if(interval>0){
                float minutesOfActivity = (interval/1000.0f/60.0f);
                // For example, 150 steps over 30000 ms is 0.5 minutes, or 300 steps per minute,
                // which is still normal. 151 steps over the same interval is not.
                normal = ((steps.getNumberOfSteps()/minutesOfActivity) <= UPPER_THRESHOLD_NOISY_STEPS);
            }
        }
        return normal;
    }

    /**
     * Report a crazy steps event to analytics
     */
    public static void reportCrazyStepsToAnalytics(final Context context, final Steps steps,
                                                   final String implementation) {
        // The duration is truncated to whole seconds, so any interval under 1000 ms is reported as
        // 0 seconds.
        Logger.toAnalytics(context, "[CrazyStep] "+steps.getNumberOfSteps()+
                " steps reported in "+TimeUnit.MILLISECONDS.toSeconds((steps.getEndTime()-
                steps.getStartTime()))+" seconds from "+implementation);
    }
}
