/*
 * Robolectric tests feed MotionEvents into a GestureDetector and compare the listener callbacks it
 * makes, in order, against an expected list. The listener added before each test turns every
 * callback into a short string in mCalls, so one assertion spells out the whole gesture. touch
 * stamps each event with the Robolectric uptime clock. The tests move that clock forward by idling
 * the main looper, which is how they control drag speed and the long-press delay.
 */
package com.velnenor.flix.util;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GestureDetectorTest {
    /**
     * JUnit creates a new test instance for every test method, so each test starts with an empty
     * list.
     */
    private final List<String> mCalls = new ArrayList<String>();
    private GestureDetector mDetector;
    /**
     * This is the time of the latest ACTION_DOWN. Every later event of the same gesture carries it
     * as its down time.
     */
    private long mDownTime;

    @Before
    public void setUp() {
        mDetector = new GestureDetector(RuntimeEnvironment.getApplication());
        mDetector.addGestureListener(new GestureDetector.GestureListener() {
            public void onPress(float x, float y, MotionEvent e) { mCalls.add("press"); }
            public void onDrag(float x, float y, float dx, float dy, MotionEvent e) {
                mCalls.add("drag " + Math.round(dx) + "," + Math.round(dy));
            }
            public void onSecondaryClick(float x, float y, MotionEvent e) { mCalls.add("secondary"); }
            public void onDraggingStarted(float dx, float dy) { mCalls.add("dragging"); }
            public void onReleased() { mCalls.add("released"); }
            public void onCanceled() { mCalls.add("canceled"); }
            public void onSwipe(float x, float y, float vx, float vy, MotionEvent e) {
                // A swipe straight up becomes a fixed string, so its exact float velocity need not
                // match. Any other swipe records both velocities.
                mCalls.add(vy < 0 && vx == 0 ? "swipe up" : "swipe " + vx + "," + vy);
            }
            public void onClick(float x, float y, MotionEvent e) { mCalls.add("click"); }
            public boolean onLongPress(float x, float y, MotionEvent e) {
                mCalls.add("long");
                // Returning true consumes the long press, and consumedLongPressMakesNoClick relies
                // on this.
                return true;
            }
        });
    }

    private void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = SystemClock.uptimeMillis();
        }
        // The meta state is 0. The event is recycled once the detector has handled it, since
        // obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, x, y, 0);
        mDetector.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tapIsAClick() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A one-pixel move is not treated as a drag, as the expected calls show, so the gesture
        // ends as a click.
        touch(MotionEvent.ACTION_MOVE, 11, 11);
        touch(MotionEvent.ACTION_UP, 11, 11);
        assertEquals("[press, released, click]", mCalls.toString());
    }

    @Test
    public void fastDragIsASwipeReportedBeforeTheRelease() {
        mDetector.setHorizontalDraggingEnabled(false);
        touch(MotionEvent.ACTION_DOWN, 100, 500);
        for (int i = 1; i <= 4; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // Each step moves 30 px right and 50 px up after 10 ms of clock time, reaching (220,
            // 300) at the fourth step. That is 5 px per ms vertically.
            touch(MotionEvent.ACTION_MOVE, 100 + i * 30, 500 - i * 50);
        }
        // The UP lands on the last move's point, so it adds no further drag.
        touch(MotionEvent.ACTION_UP, 220, 300);
        // The horizontal axis is off, so only the vertical part drags and swipes.
        assertEquals("[press, dragging, drag 0,-50, drag 0,-50, drag 0,-50, drag 0,-50, swipe up, released]",
                mCalls.toString());
    }

    @Test
    public void consumedLongPressMakesNoClick() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // Idling two seconds lets the delayed long-press callback run before the finger lifts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals("[press, long, released]", mCalls.toString());
    }
}
