/*
 * Turns the latest activity type plus Wi-Fi and charger state into a power level, and tells the
 * listener when that level changes. The activity type arrives through setCurrentActivityType,
 * while Wi-Fi and charger state arrive as broadcasts in onReceive once start has registered this
 * receiver. Both paths recompute the level with getPowerLevel, store it when it differs from the
 * last one, and report it only while started; a change made while stopped is stored but not
 * reported later.
 */
package com.velnenor.lifelog.activityengine.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class PowerManager extends BroadcastReceiver {
    /**
     * Name of the engine that last set the activity type; it is passed with every callback,
     * including callbacks triggered by broadcasts.
     */
    private String mEngineName;

    /**
     * Both flags stay false until the first matching broadcast arrives after start, so earlier
     * levels assume no Wi-Fi and no charger.
     */
    private boolean mIsConnectedToWifi = false;
    private boolean mIsConnectedToPowerSupply = false;
    /**
     * Null until the first level is computed, so the first computed level, even NONE, always
     * counts as a change.
     */
    private PowerManagerListener.PowerLevel mCurrentPowerLevel;
    /**
     * Starts as STILL, so an initial STILL report changes nothing.
     */
    private ActivityType mCurrentActivityType = ActivityType.STILL;

    /**
     * Guards registration so repeated start or stop calls never register or unregister this
     * receiver twice.
     */
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);
    private final IntentFilter mIntentFilter = new IntentFilter();
    private final PowerManagerListener mPowerManagerListener;
    private final Context mContext;

    public PowerManager(final Context context, final PowerManagerListener listener) {
        mContext = context.getApplicationContext();

        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        mIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        mPowerManagerListener = listener;
    }

    /**
     * Starts receiving connectivity and power supply broadcasts. Power level changes are
     * sent to the listener while started.
     */
    public synchronized void start() {
        Logger.d("PowerManager : Start called...");
        if (mIsStarted.compareAndSet(false, true)) {
            Logger.d("PowerManager started");
            mContext.registerReceiver(this, mIntentFilter);
        }
    }

    public synchronized void stop() {
        if (mIsStarted.compareAndSet(true, false)) {
            Logger.d("PowerManager stopped");
            mContext.unregisterReceiver(this);
        }
    }

    public void setCurrentActivityType(ActivityType newType, String engineName) {
        mEngineName = engineName;
        // Recomputes only when the type changes; a new engine name alone sends no callback.
        if (newType != mCurrentActivityType) {
            mCurrentActivityType = newType;
            PowerManagerListener.PowerLevel powerLevel = getPowerLevel(mCurrentActivityType);

            if (powerLevel != mCurrentPowerLevel) {
                Logger.d("PowerManager changing from " + mCurrentPowerLevel + " to "
                        + powerLevel + " ActivityType: " + mCurrentActivityType
                        + " connectedToWifi: " + mIsConnectedToWifi);
                mCurrentPowerLevel = powerLevel;
                sendPowerLevelCallback(mCurrentPowerLevel);
            }
        }
    }

    private PowerManagerListener.PowerLevel getPowerLevel(ActivityType activityType) {
        PowerManagerListener.PowerLevel powerLevel = PowerManagerListener.PowerLevel.NONE;
        Logger.d("PowerManager getPowerLevel: " + activityType + ", "
                + mIsConnectedToWifi + " , " + mIsConnectedToPowerSupply);
        // For example, RUN without Wi-Fi gives HIGH, TRANSPORTATION while charging gives HIGH and
        // otherwise MEDIUM, and WALK on Wi-Fi gives NONE; STILL and every other type give NONE.
        switch (activityType) {
            case RUN:
            case BICYCLE:
                powerLevel = mIsConnectedToWifi ? PowerManagerListener.PowerLevel.NONE : PowerManagerListener.PowerLevel.HIGH;
                break;
            case TRANSPORTATION:
                powerLevel = mIsConnectedToPowerSupply ? PowerManagerListener.PowerLevel.HIGH : PowerManagerListener.PowerLevel.MEDIUM;
                break;
            case WALK:
                powerLevel = mIsConnectedToWifi ? PowerManagerListener.PowerLevel.NONE : PowerManagerListener.PowerLevel.MEDIUM;
                break;
            default:
                break;
        }

        return powerLevel;
    }

    private void sendPowerLevelCallback(PowerManagerListener.PowerLevel newPowerLevel) {
        if (mIsStarted.get()) {
            mPowerManagerListener.onPowerLevelChanged(newPowerLevel, mEngineName);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("PowerManager onReceive: " + intent);
        final String action = intent.getAction();
        // Any other action skips the switch but still recomputes the level below.
        switch (action) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                // Cleared first so that a network that is not a connected Wi-Fi network, or no
                // active network at all, counts as no Wi-Fi.
                mIsConnectedToWifi = false;
                ConnectivityManager connMan =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connMan != null) {
                    NetworkInfo info = connMan.getActiveNetworkInfo();
                    if (info != null &&
                            info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                        mIsConnectedToWifi = true;
                    }
                }
                break;

            case Intent.ACTION_POWER_CONNECTED:
                mIsConnectedToPowerSupply = true;
                break;

            case Intent.ACTION_POWER_DISCONNECTED:
                mIsConnectedToPowerSupply = false;
                break;
        }

        // Uses the stored activity type, so a Wi-Fi change while walking moves the level between
        // MEDIUM and NONE.
        final PowerManagerListener.PowerLevel powerLevel = getPowerLevel(mCurrentActivityType);

        if (powerLevel != mCurrentPowerLevel) {
            Logger.d("PowerManager changing from " + mCurrentPowerLevel + " to "
                    + powerLevel + " ActivityType: " + mCurrentActivityType
                    + " connectedToWifi: " + mIsConnectedToWifi
                    + " connectedToPowerSupply: " + mIsConnectedToPowerSupply);

            mCurrentPowerLevel = powerLevel;

            sendPowerLevelCallback(powerLevel);
        }
    }
}
