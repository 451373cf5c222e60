/*
 * Checks that both StepContent constructors expose the same start, end and step count. One takes
 * raw values and the other a Steps object, and both must use the default time-zone offset at the
 * start time.
 */
package com.velnenor.lifelog.activityengine.stepdetector;

import android.test.AndroidTestCase;

import java.util.TimeZone;

/** Unit test for {@link StepContent}. */
public class UStepContentTest extends AndroidTestCase {
    private static final long TEST_STARTTIME = 1457340542854L;
    private static final long TEST_ENDTIME = 1457343342096L;
    private static final int TEST_NR_OF_STEPS = 777;
    private static final Steps TEST_STEPS = new Steps(TEST_STARTTIME, TEST_ENDTIME, TEST_NR_OF_STEPS);
    /**
     * Taken at the start instant because daylight saving can make the zone offset differ by date.
     */
    private static final int DEFAULT_OFFSET = TimeZone.getDefault().getOffset(TEST_STARTTIME);

    /** Tests constructors for {@link StepContent}. */
    public void testConstruction() {
        StepContent content = new StepContent(TEST_STARTTIME, TEST_ENDTIME, TEST_NR_OF_STEPS);
        assertEquals(TEST_STARTTIME, content.getStartTime());
        assertEquals(TEST_ENDTIME, content.getEndTime());
        assertEquals(TEST_NR_OF_STEPS, content.getNumberOfSteps());
        assertEquals(DEFAULT_OFFSET, content.getTimeZoneOffset());
        // Building from Steps must give the same values as the raw constructor.
        content = new StepContent(TEST_STEPS);
        assertEquals(TEST_STARTTIME, content.getStartTime());
        assertEquals(TEST_ENDTIME, content.getEndTime());
        assertEquals(TEST_NR_OF_STEPS, content.getNumberOfSteps());
        assertEquals(DEFAULT_OFFSET, content.getTimeZoneOffset());

    }

}
