/*
 * Delivers accelerometer events to a WakefulSensorListener while the device may be asleep, using
 * one of three setups chosen in the constructor and start. These are a wake-up sensor batched with
 * a one-minute latency, a non-wake-up batching sensor whose FIFO is flushed on a schedule, or a
 * plain sensor kept running by a partial wake lock. In the batching setup, start calls
 * WakefulReceiver.registerUpdate. Then onMessage holds a wake lock while it requests a flush, and
 * onFlushCompleted releases it and registers the next update, repeating until stop. Sensor
 * callbacks run on a HandlerThread created in start and quit in stop.
 */
package com.velnenor.lifelog.activityengine.engine.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.velnenor.lifelog.activityengine.engine.model.SensorManager;
import com.velnenor.lifelog.activityengine.engine.model.SensorManagerFactory;
import com.velnenor.lifelog.activityengine.engine.wakeful.DelegatingHandler;
import com.velnenor.lifelog.activityengine.engine.wakeful.WakefulReceiver;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class WakefulAccelerometer extends DelegatingHandler implements SensorEventListener2 {

    private static final String TAG = WakefulAccelerometer.class.getSimpleName();

    private static final long INVALID_TIMESTAMP = -1;

    /**
     * Minimum spacing between forwarded events, which caps delivery at about 100 events per second
     * whatever rate the hardware batches at.
     */
    private static final long MIN_TIME_BETWEEN_EVENTS =  TimeUnit.MILLISECONDS.toNanos(10);

    private static final String TYPE = "Accelerometer";

    private final PowerManager.WakeLock mFlushWakeLock;
    private final PowerManager.WakeLock mNoBatchWakelock;

    private final String mTag;

    private final Context mContext;

    private final SensorManager mSensorManager;
    private WakefulSensorListener mWakefulSensorListener;
    private long mLastTimestamp = INVALID_TIMESTAMP;

    /**
     * Rate in hertz used to size the batch latency until FrequencyChecker reports a positive
     * measurement.
     */
    private int mExpectedFrequency = 50;

    private Sensor mSensor;
    private final boolean mUsingBatch;

    /**
     * Maximum report latency in milliseconds; for a plain non-batching sensor nothing sets it, so
     * registration passes a latency of 0.
     */
    private int mMaxLatency;

    private boolean mHasWakeupSensor;

    private HandlerThread mSensorThread;

    public WakefulAccelerometer(Context context, String tag){
        mContext = context;
        mTag = tag;

        mSensorManager =
                SensorManagerFactory.createNewSensorManager(context,
                        SensorManagerFactory.SensorManagerType.DEFAULT);

        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Prefer a wake-up accelerometer when one is available
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            for(Sensor sensor : sensorList){
                if(sensor.isWakeUpSensor()){
                    mSensor = sensor;
                    mHasWakeupSensor = true;
                    break;
                }
            }
        }
        if(mSensor == null){
            throw new IllegalStateException("This device does not have an accelerometer sensor.");
        }

        // A nonzero FIFO size means the hardware can batch, which decides between the flush cycle
        // and the wake lock path in start and stop.
        mUsingBatch = mSensor.getFifoMaxEventCount() > 0;
        Logger.d(LogcatCategory.SENSOR,TAG + " Sensor batch mode enabled: "+mUsingBatch);
        Logger.d(LogcatCategory.SENSOR,TAG + " Using wakeup sensor: "+mHasWakeupSensor);

        // The measurement finishes asynchronously and then overwrites mMaxLatency, so a start that
        // runs before it lands registers with the latency derived from the default 50 Hz.
        if(mUsingBatch && !mHasWakeupSensor){
            FrequencyChecker frequencyChecker = new FrequencyChecker();
            frequencyChecker
                    .getFrequency(mContext,
                            1,
                            new FrequencyChecker.FrequencyCheckListener() {

                                @Override
                                public void onFrequencyEstimated(int frequency) {
                                    Logger.d(LogcatCategory.SENSOR,
                                            TAG + " FrequencyChecker result: " + frequency + "Hz");
                                    if (frequency > 0) {
                                        mExpectedFrequency = frequency;
                                    }
                                    mMaxLatency = getMaxLatency(mExpectedFrequency);
                                }
                            });
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mFlushWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag+ TAG);
        // Not reference counted, so the acquire repeated in each onMessage is undone by a single
        // release in onFlushCompleted or stop.
        mFlushWakeLock.setReferenceCounted(false);
        mNoBatchWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag+ TAG +"-nobatch");
    }

    public void start(WakefulSensorListener listener){
        mWakefulSensorListener = listener;
        if(mHasWakeupSensor){
            Logger.d(LogcatCategory.SENSOR,TAG + " Using wakeup sensor, no need to register updates or hold wakelocks, max latency set to one minute.");
            mMaxLatency = (int) TimeUnit.MINUTES.toMillis(1);
        } else if(mUsingBatch){
            mMaxLatency = getMaxLatency(mExpectedFrequency);
            Logger.d(LogcatCategory.SENSOR,TAG + " Detected frequency: " + mExpectedFrequency + " registering sensor with max latency: "+mMaxLatency);
            WakefulReceiver.registerUpdate(mContext, mMaxLatency, this, TYPE+mTag);
        } else {
            // Without batching, the CPU has to stay awake to receive events, so this lock is held
            // until stop.
            mNoBatchWakelock.acquire();
        }

        mSensorThread = new HandlerThread(TAG);
        mSensorThread.start();
        Handler handler = new Handler(mSensorThread.getLooper());
        // The latency is converted from milliseconds to microseconds, so the one-minute wake-up
        // setting of 60000 ms is passed as 60,000,000.
        mSensorManager.registerListener(this,
                mSensor,
                1,
                (int) TimeUnit.MILLISECONDS.toMicros(mMaxLatency),
                handler);
    }

    public void stop(){
        Logger.d(LogcatCategory.SENSOR,TAG + " stopping for " + mTag);
        mWakefulSensorListener = null;
        if(mUsingBatch){
            // The key TYPE + mTag must match the one given to registerUpdate for the scheduled
            // update to be removed.
            WakefulReceiver.unregisterUpdate(mContext, TYPE + mTag);
        } else {
            if(mNoBatchWakelock.isHeld()) {
                mNoBatchWakelock.release();
            }
        }
        mSensorManager.unregisterListener(this);
        if(mFlushWakeLock.isHeld()){
            mFlushWakeLock.release();
        }
        if(mSensorThread != null) {
            mSensorThread.quitSafely();
        }

    }

    @Override
    public void onMessage(boolean isDelayed) {
        mFlushWakeLock.acquire();
        // When no flush was started, onFlushCompleted will not follow to release the lock, so it
        // is released here.
        boolean flushing = mSensorManager.flush(this);
        if(!flushing){
            mFlushWakeLock.release();
        }
        Logger.d(LogcatCategory.SENSOR,TAG + " onMessage, sensor flushed:" + flushing);
        if(isDelayed){
            if(mWakefulSensorListener != null){
                mWakefulSensorListener.onMessageDelayed();
            }
            Logger.d(LogcatCategory.SENSOR,TAG + " onMessage was delayed");
        }
    }

    @Override
    public void onFlushCompleted(Sensor sensor) {
        Logger.d(LogcatCategory.SENSOR,TAG + " onFlushCompleted");
        if(mFlushWakeLock.isHeld()){
            mFlushWakeLock.release();
        }
        // Re-registering after each completed flush keeps the cycle going; stop ends it by
        // unregistering the same key.
        WakefulReceiver.registerUpdate(mContext, mMaxLatency, this, TYPE+mTag);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events closer than 10 ms to the last forwarded one are dropped: arrivals at 0, 4, 8 and
        // 12 ms forward only 0 and 12.
        if(mLastTimestamp == INVALID_TIMESTAMP || event.timestamp >= mLastTimestamp + MIN_TIME_BETWEEN_EVENTS){
            mLastTimestamp = event.timestamp;
            // Copied to a local because stop may clear the field from another thread between the
            // null check and the call.
            WakefulSensorListener wakefulSensorListener = mWakefulSensorListener;
            if(wakefulSensorListener != null){
                wakefulSensorListener.onWakefulSensorChanged(event);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Turns the number of events the FIFO can hold into the time those events take at the given
     * rate. With no reserved slots, it assumes 60% of the shared maximum: a 3000-event FIFO at 50
     * Hz gives 1800 / 50 = 36 s, returned as 36000 ms. Integer division truncates, so a FIFO
     * holding less than one second of events yields 0.
     */
    private int getMaxLatency(int frequency){
        int eventCount = mSensor.getFifoReservedEventCount();
        if(eventCount == 0){
            eventCount = (int) (0.6 * mSensor.getFifoMaxEventCount());
        }
        return (int) TimeUnit.SECONDS.toMillis(eventCount / frequency);
    }

    public interface WakefulSensorListener{

        void onWakefulSensorChanged(SensorEvent event);

        void onMessageDelayed();
    }
}
