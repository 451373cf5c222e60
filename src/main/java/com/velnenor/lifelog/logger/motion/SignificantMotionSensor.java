package com.velnenor.lifelog.logger.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Contains the trigger request of the hardware sensor for motion detection.
 *
 * Each triggered event is processed on the given looper while a short-lived partial wake lock
 * is held; the wake lock is released once the listener has been notified.
 */
public class SignificantMotionSensor extends TriggerEventListener {
    /**
     * The tag of wake lock.
     */
    private static final String TAG_WAKE_LOCK = "motion-detector";
    /**
     * Time out for the wakelock.
     */
    private static final long TIMEOUT_WAKE_LOCK = 1000;
    /**
     * Uses to notify the updated motion detection.
     */
    private SignificantMotionListener mListener;
    /**
     * Application context.
     */
    private Context mContext;
    /**
     * The snapshot of the trigger request.
     */
    private boolean mRequested = false;
    /**
     * The sensor manager.
     */
    private SensorManager mSensorManager;
    /**
     * The hardware sensor.
     */
    private Sensor mSensor;
    /**
     * Uses to process each event safely.
     */
    private Handler mHandler;
    /**
     * Manages each event processing while event dispatch.
     */
    private List<WakeLock> mWakeLocks = new CopyOnWriteArrayList<WakeLock>();

    /**
     * Creates the default instance for Significant motion.
     *
     * @param context  Application context.
     * @param listener The significant motion listener to get feedback.
     * @param looper   The looper to execute the rest work.
     */
    public SignificantMotionSensor(Context context,
                                   SignificantMotionListener listener, Looper looper) {
        mContext = context;
        mListener = listener;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        mHandler = new Handler(looper);
    }

    /**
     * Destroys the instance and releases the sensor handler.
     */
    public void destroy() {
        cancel();
    }

    /**
     * Request the significant motion detection. The significant motion listener will get a callback
     * when any meaningful movement; otherwise, you will get nothing.
     *
     * That means, the userspace user must explicitly call the {@link #request()} next time after you
     * get a callback from Android Sensor Framework.
     *
     * @see SignificantMotionListener#onSignificantMotionEvent(com.velnenor.lifelog.logger.motion.SignificantMotionEvent)
     */
    public void request() {
        synchronized (this) {
            // The trigger sensor disarms itself after firing once. The flag stops a second arm
            // while one is pending, and onTrigger or cancel clears it to allow the next request.
            if (!mRequested) {
                mRequested = true;
                requestTriggerEvent();
            }
        }
    }

    /**
     * Requests the significant motion detection immediately, or clears the request when no
     * sensor is available.
     */
    private void requestTriggerEvent() {
        // On a device without a significant motion sensor the flag is reset, so request() does
        // nothing and may be called again later.
        if (mSensor != null) {
            mSensorManager.requestTriggerSensor(this, mSensor);
        } else {
            mRequested = false;
        }
    }

    /**
     * Cancels the significant motion detection and release all the other potential wake locks.
     */
    public void cancel() {
        synchronized (this) {
            // This only acts while a request is pending. Once onTrigger has cleared the flag,
            // queued detections still run and release their own wake locks.
            if (mRequested) {
                mRequested = false;
                // This runs only with mRequested true, and requestTriggerEvent leaves that set
                // only when mSensor is non-null.
                cancelRequest();
                releaseWakeLocks();
                // Queued Detection runnables are dropped here. Their wake locks were already
                // released above, so none stays held.
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Cancels the significant motion detection.
     */
    private void cancelRequest() {
        // cancelTriggerSensor is only reached through cancel() while a request is pending, so
        // mSensor is non-null here.
        mSensorManager.cancelTriggerSensor(this, mSensor);
    }

    /**
     * Releases the potential wake locks which are held to avoid the system in sleep mode while the
     * event processing lasts.
     */
    private void releaseWakeLocks() {
        for (WakeLock wakeLock : mWakeLocks) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        mWakeLocks.clear();
    }

    @Override
    public void onTrigger(TriggerEvent event) {
        // A zero timestamp is ignored, and the request flag stays set so cancel() can still disarm
        // the sensor.
        if (event.timestamp != 0) {
            synchronized (this) {
                // The hardware has already disarmed the trigger, so the flag is cleared to let the
                // next request() arm it again.
                mRequested = false;
            }
            // The constructor throws if the event did not come from the significant motion sensor.
            SignificantMotionEvent motionEvent = new SignificantMotionEvent(event);
            dispatchSignificantMotionEvent(mContext, motionEvent);
        }
    }

    private void dispatchSignificantMotionEvent(Context context, SignificantMotionEvent event) {
        final PowerManager powerManager = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
        final WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK);
        // This keeps the CPU awake until the looper runs the listener. The 1000 ms timeout frees
        // the lock even if the posted runnable never runs.
        wakeLock.acquire(TIMEOUT_WAKE_LOCK);

        // The lock is tracked so cancel() can release it when the posted runnable is dropped.
        mWakeLocks.add(wakeLock);

        // Detection carries the lock for this one event, so each event releases exactly its own
        // lock.
        final Runnable detection = new Detection(this, wakeLock, event);
        mHandler.post(detection);
    }

    /**
     * Notifies the detection result and releases the wakelock.
     *
     * @param wakeLock The potential wake lock which is held to avoid the system in sleep mode.
     * @param event    The significant motion event information.
     */
    public void onSignificantMotionEvent(WakeLock wakeLock, SignificantMotionEvent event) {
        // The listener runs before the release, so its work is still covered by the wake lock.
        if (mListener != null) {
            mListener.onSignificantMotionEvent(event);
        }
        // The lock is removed first so releaseWakeLocks does not release it again. The isHeld
        // check covers a lock that already timed out or was released by cancel().
        mWakeLocks.remove(wakeLock);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * The listener for handling the significant motion detection.
     */
    public interface SignificantMotionListener {
        /**
         * Updates the detection of significant motion status.
         *
         * @param event The significant motion event information.
         */
        void onSignificantMotionEvent(SignificantMotionEvent event);
    }

    /**
     * The detection action for the hardware sensor.
     *
     * Keeps the wake lock acquired for the event so that the sensor can release it after the
     * listener has been notified.
     */
    private static final class Detection implements Runnable {
        /**
         * The potential wake lock which is held to avoid the system in sleep mode.
         */
        private WakeLock mWakeLock;
        /**
         * Motion detection action.
         */
        private SignificantMotionSensor mSensor;
        /**
         * Hardware sensor event information.
         */
        private SignificantMotionEvent mEvent;

        /**
         * Creates the detection bean.
         *
         * @param sensor   The detection action.
         * @param wakeLock The pending wake lock for the detection.
         * @param event    Hardware sensor information.
         */
        public Detection(SignificantMotionSensor sensor, WakeLock wakeLock,
                         SignificantMotionEvent event) {
            mSensor = sensor;
            mWakeLock = wakeLock;
            mEvent = event;
        }

        @Override
        public void run() {
            if (mSensor != null) {
                mSensor.onSignificantMotionEvent(mWakeLock, mEvent);
            }
        }
    }
}
