/*
 * Fans motion-detector events out to registered listeners, and runs the detector only while at
 * least one listener is registered. The constructor starts a dedicated handler thread and passes
 * its looper to the detector that the factory builds. Adding the first listener calls onEnabled on
 * every listener and starts the detector. A later listener instead gets onEnabled plus the current
 * detection state right away. Removing the last listener stops the detector.
 */
package com.velnenor.lifelog.logger.motion;

import android.content.Context;
import android.os.HandlerThread;

import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("nls")
public class MotionHandler implements AbstractMotionDetector.MotionListener {

    public interface MotionDetectionListener {
        public void onEnabled();
        public boolean onMotionDetected();
        public boolean onNothingDetected();
        public void onDisabled();
    }

    private static final String THREAD_NAME = "motion-handler";

    /**
     * A copy-on-write list lets the dispatch loops iterate a snapshot while other threads add or
     * remove listeners.
     */
    private List<MotionDetectionListener> mListeners;
    /**
     * Guarded by this; it is true from the detector start until its stop.
     */
    private boolean mEnabled = false;
    private final HandlerThread mHandlerThread;

    private AbstractMotionDetector mMotionDetector;

    public MotionHandler(Context context) {
        mListeners = new CopyOnWriteArrayList<MotionDetectionListener>();
        mHandlerThread = HandlerThreadFactory.createHandlerThread(THREAD_NAME);
        mHandlerThread.start();
        mMotionDetector = MotionDetectorFactory.create(
                context, this, mHandlerThread.getLooper());
    }

    /**
     * The detector is torn down and listeners get onDisabled before the list is cleared, so every
     * listener hears about the shutdown. quitSafely runs outside the lock and still delivers
     * messages already due.
     */
    public void destroy() {
        synchronized (this) {
            mMotionDetector.destroy();
            dispatchDisabled();
            mListeners.clear();
            mEnabled = false;
        }
        mHandlerThread.quitSafely();
    }

    private void dispatchDisabled() {
        for (MotionDetectionListener listener : mListeners) {
            listener.onDisabled();
        }
    }

    public void enable(MotionDetectionListener listener) {
        DebugLog.time("");
        addListener(listener);
    }

    private void addListener(MotionDetectionListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        if (!mListeners.contains(listener)) {
            mListeners.add(listener);

            if (!mListeners.isEmpty()) {
                onListenerAdded(listener);
            }
        }
    }

    private void onListenerAdded(MotionDetectionListener added) {
        synchronized (this) {
            // Say listener A is added first: the detector starts. If B is added later, B gets
            // onEnabled, then either onMotionDetected or onNothingDetected according to
            // isDetected. If B returns true, the detector is asked to update.
            if (!mEnabled) {
                dispatchEnabled();
                mMotionDetector.start();
                mEnabled = true;
            } else {
                boolean needsUpdate;

                added.onEnabled();

                if (mMotionDetector.isDetected()) {
                    needsUpdate = added.onMotionDetected();
                } else {
                    needsUpdate = added.onNothingDetected();
                }

                if (needsUpdate) {
                    mMotionDetector.update();
                }
            }
        }
    }

    private void dispatchEnabled() {
        for (MotionDetectionListener listener : mListeners) {
            listener.onEnabled();
        }
    }

    public void disable(MotionDetectionListener listener) {
        DebugLog.time("");
        removeListener(listener);
    }

    private void removeListener(MotionDetectionListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
            // Only the removed listener is told onDisabled; the others keep receiving events.
            listener.onDisabled();

            if (mListeners.isEmpty()) {
                onNoListener();
            }
        }
    }

    private void onNoListener() {
        synchronized (this) {
            if (mEnabled) {
                mMotionDetector.stop();
                mEnabled = false;
            }
        }
    }

    /**
     * Reading under the lock makes the flag written by enabling or disabling threads visible here.
     */
    public boolean isEnabled() {
        synchronized (this) {
            return mEnabled;
        }
    }

    @Override
    public boolean onMotionDetected() {
        // The non-short-circuit |= calls every listener, and an update is requested if any of them
        // asks. For example, false, true and false gives true.
        boolean needsUpdate = false;
        for (MotionDetectionListener listener : mListeners) {
            needsUpdate |= listener.onMotionDetected();
        }

        return needsUpdate;
    }

    @Override
    public boolean onNothingDetected() {
        // Combines the results the same way as onMotionDetected, so every listener is called.
        boolean needsUpdate = false;
        for (MotionDetectionListener listener : mListeners) {
            needsUpdate |= listener.onNothingDetected();
        }

        return needsUpdate;
    }
}
