/*
 * Under Robolectric, where the native library is not there, checks that LCLib declines to
 * initialise or prepare, and that PushSensor answers -1 for an ordinary accelerometer-like event.
 * It also checks that reset and finalizeLib still return without throwing, and that the listener
 * is never called.
 */
package com.velnenor.lifelog.activityrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LCLibTest {

    @Test
    public void withoutTheNativeLibraryNothingIsAnalysed() {
        LCLib lib = new LCLib(new LCLibListener() {
            @Override
            public void onLCLib__LCChanged(int user, LCResult result) {
                // Any delivered result fails the test, since nothing should be analysed.
                throw new AssertionError("no result expected");
            }
        });
        assertFalse(lib.initializeLib());
        assertFalse(lib.prepare());
        LCSensorEvent event = new LCSensorEvent();
        event.setValue(new float[] {0f, 0f, 9.81f});
        // A 3-axis value of about 1 g on z is refused with -1 because the library never
        // initialised.
        assertEquals(-1, lib.PushSensor(event));
        lib.reset();
        lib.finalizeLib();
    }
}
