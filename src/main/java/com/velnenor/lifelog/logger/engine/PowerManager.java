package com.velnenor.lifelog.logger.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.engine.model.ActivityType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The PowerManager class is responsible for monitoring the detected ActivityType and
 * whether or not we are connected to Wi-fi. The information is used to determine how much power
 * should be used. When the power level changes the registered listener is informed.
 *
 * This is not the PowerManager of the Android SDK.
 */
public class PowerManager extends BroadcastReceiver {

    private final Context mContext;
    private final IntentFilter mIntentFilter;
    private final PowerManagerListener mPowerManagerListener;
    private final AtomicBoolean mIsConnectedToWifi = new AtomicBoolean(false);
    private PowerManagerListener.PowerLevel mCurrentPowerLevel;
    /**
     * Starts at STILL, so a first STILL report sends no callback. mCurrentPowerLevel starts null,
     * so the first computed level always counts as a change.
     */
    private ActivityType mCurrentActivityType = ActivityType.STILL;
    private String mEngineName;
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);

    /**
     * Creates a new PowerManager that can register a {@link PowerManagerListener} to receive any changes in the
     * power level.
     * @param context application context
     * @param powerManagerListener the power manager listener that is registered
     */
    public PowerManager(@NonNull Context context, @NonNull PowerManagerListener powerManagerListener) {
        // Uses the application context so the registered receiver is not tied to a shorter-lived
        // context.
        mContext = context.getApplicationContext();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mPowerManagerListener = powerManagerListener;
    }

    /**
     * Start the PowerManager by registering for connectivity broadcasts.
     */
    public void start() {
        Logger.d(LogcatCategory.POWER_MANAGER, "Start called...");
        // compareAndSet keeps register and unregister paired. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        if (mIsStarted.compareAndSet(false, true)) {
            Logger.d(LogcatCategory.POWER_MANAGER, "PowerManager started");
            mContext.registerReceiver(this, mIntentFilter);
        }
    }

    /**
     * Stops the PowerManager and frees resources used.
     */
    public void stop() {
        if (mIsStarted.compareAndSet(true, false)) {
            Logger.d(LogcatCategory.POWER_MANAGER, "PowerManager stopped");
            mContext.unregisterReceiver(this);
        }
    }

    /**
     * @param activityType The current ActivityType that the engine has received.
     * @param engineName The engine that reported the activity type.
     */
    public void setCurrentActivityType(final ActivityType activityType, final String engineName) {
        // Recorded even when the type is unchanged; the name goes out with the next level
        // callback.
        mEngineName = engineName;
        if (activityType != mCurrentActivityType) {
            mCurrentActivityType = activityType;
            final PowerManagerListener.PowerLevel powerLevel = getPowerLevel(mCurrentActivityType);
            // Only a level change notifies. Example: RUN to BICYCLE off Wi-Fi stays HIGH, so no
            // callback.
            if (powerLevel != mCurrentPowerLevel) {
                Logger.d(LogcatCategory.POWER_MANAGER, "PowerManager changing from " + mCurrentPowerLevel + " to " + powerLevel + " ActivityType: " + mCurrentActivityType + " connectedToWifi: " + (mIsConnectedToWifi.get()));
                mCurrentPowerLevel = powerLevel;
                sendPowerLevelCallback(mCurrentPowerLevel);
            }
        }
    }

    /*
    Maps the activity type and the Wi-Fi state to a power level.
     */
    private PowerManagerListener.PowerLevel getPowerLevel(final ActivityType activityType) {
        PowerManagerListener.PowerLevel powerLevel;
        Logger.d(LogcatCategory.POWER_MANAGER, "PowerManager getPowerLevel: " + activityType + ", " + mIsConnectedToWifi.get());
        // Wi-Fi lowers WALK, RUN and BICYCLE to LOW. TRANSPORTATION is MEDIUM either way, and
        // every other type is LOW.
        switch (activityType) {
            case WALK:
                powerLevel = mIsConnectedToWifi.get() ? PowerManagerListener.PowerLevel.LOW : PowerManagerListener.PowerLevel.MEDIUM;
                break;
            case RUN:
            case BICYCLE:
                powerLevel = mIsConnectedToWifi.get() ? PowerManagerListener.PowerLevel.LOW : PowerManagerListener.PowerLevel.HIGH;
                break;
            case TRANSPORTATION:
                powerLevel = PowerManagerListener.PowerLevel.MEDIUM;
                break;
            default:
                powerLevel = PowerManagerListener.PowerLevel.LOW;
        }
        return powerLevel;
    }

    private void sendPowerLevelCallback(PowerManagerListener.PowerLevel powerLevel) {
        // While stopped the level is still tracked but not sent. After a restart nothing is sent
        // until the level changes again.
        if (mIsStarted.get()) {
            mPowerManagerListener.onPowerLevelChanged(powerLevel, mEngineName);
        }
    }

    /**
     * This receiver receives connectivity broadcasts and informs the listener of the
     * new power level.
     * @param context context of the application
     * @param intent connectivity change broadcast intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(LogcatCategory.POWER_MANAGER, "PowerManager onReceive: " + intent);
        ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMan != null) {
            NetworkInfo networkInfo = connMan.getActiveNetworkInfo();
            // Only a connected Wi-Fi network counts; no active network, another network type, or a
            // Wi-Fi network not yet connected all count as off.
            mIsConnectedToWifi.set(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected());
        } else {
            mIsConnectedToWifi.set(false);
        }
        final PowerManagerListener.PowerLevel powerLevel = getPowerLevel(mCurrentActivityType);
        if (powerLevel != mCurrentPowerLevel) {
            Logger.d(LogcatCategory.POWER_MANAGER, "PowerManager changing from " + mCurrentPowerLevel + " to " + powerLevel + " ActivityType: " + mCurrentActivityType + " connectedToWifi: " + (mIsConnectedToWifi.get()));
            mCurrentPowerLevel = powerLevel;
            sendPowerLevelCallback(mCurrentPowerLevel);
        }
    }
}
