/*
 * Turns the current activity type and whether the active network is a connected Wifi network into
 * a power level, and calls the listener only when that level differs from the last one sent. Two
 * paths recompute the level: the connectivity receiver registered in the constructor updates the
 * Wifi flag, and setCurrentActivityType updates the activity. Both paths share the activity type,
 * the last level and the Wifi flag, and both send the most recently stored engine name.
 */
package com.velnenor.lifelog.logger.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.engine.PowerSaveListener.PowerLevel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PowerSaveManager class listens to the changes in connectivity (especially Wifi) and
 * activity type and triggers a callback accordingly.
 *
 */
public class PowerSaveManager {

    private final PowerSaveListener mPowerSaveListener;
    /**
     * Starts false, so RUN, BICYCLE and WALK map to their non-Wifi levels until a broadcast
     * reports Wifi.
     */
    public final AtomicBoolean mIsConnectedToWifi = new AtomicBoolean(false);
    /**
     * Starts as STILL, so a first call with STILL changes nothing and sends no callback.
     */
    private ActivityType mCurrentActivityType = ActivityType.STILL;
    /**
     * Null until the first change, so the first computed level always differs from it and is
     * always sent.
     */
    private PowerLevel mCurrentPowerLevel;
    /**
     * Null until setCurrentActivityType runs, so a callback from the receiver before then carries
     * a null engine name.
     */
    private String mEngineName;

    /**
    * PowerSaveManager constructor.
    *
    * @param context the application context
    * @param powerSaveListener the power save listener to invoke when level changes
    */
    public PowerSaveManager(@NonNull final Context context,
            @NonNull final PowerSaveListener powerSaveListener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ConnectivityManager connMan = (ConnectivityManager)
                        c.getSystemService(Context.CONNECTIVITY_SERVICE);

                // Stays false when the service or active network is missing, or when the active
                // network is not a connected Wifi network.
                boolean connectedToWifi = false;
                if (connMan != null) {
                    NetworkInfo netInfo = connMan.getActiveNetworkInfo();
                    if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI
                            && netInfo.isConnected()) {
                        connectedToWifi = true;
                    }
                }

                mIsConnectedToWifi.set(connectedToWifi);
                PowerLevel adaptedPowerLevel = getPowerLevel(mCurrentActivityType);
                // Example: during RUN without Wifi the level is HIGH. When Wifi connects it
                // becomes LOW and the listener is called. A later broadcast with Wifi still
                // connected gives LOW again and sends nothing.
                if (adaptedPowerLevel != mCurrentPowerLevel) {
                    Logger.d(LogcatCategory.ACTIVITIES, "PowerSaveManager changing from "
                            + mCurrentPowerLevel + " to " + adaptedPowerLevel + " ActivityType: "
                            + mCurrentActivityType + " connectedToWifi: " + mIsConnectedToWifi.get());
                    mCurrentPowerLevel = adaptedPowerLevel;
                    sendPowerLevelCallback(mCurrentPowerLevel);
                }
            }
        };
        context.registerReceiver(receiver, filter);

        mPowerSaveListener = powerSaveListener;
    }

    /**
     * Set/Update the current activity type and invoke the callback if a state change
     * occurred depending on the new activity and Wifi connectivity.
     *
     * @param activityType the new activity type
     * @param engineName the correct engine to set the level
     */
    public void setCurrentActivityType(ActivityType activityType, String engineName) {
        // Stored even when the activity is unchanged, so the next callback from either path uses
        // the latest name.
        mEngineName = engineName;
        // A repeated activity type returns without recomputing, because only the receiver changes
        // the Wifi input.
        if (activityType != mCurrentActivityType) {
            mCurrentActivityType = activityType;
            PowerLevel adaptedPowerLevel = getPowerLevel(mCurrentActivityType);
            // Example: going from WALK to STILL while on Wifi keeps LOW, so no callback is sent.
            if (adaptedPowerLevel != mCurrentPowerLevel) {
                Logger.d(LogcatCategory.ACTIVITIES, "PowerSaveManager changing from "
                        + mCurrentPowerLevel + " to " + adaptedPowerLevel + " ActivityType: "
                        + mCurrentActivityType + " connectedToWifi: " + mIsConnectedToWifi.get());
                mCurrentPowerLevel = adaptedPowerLevel;
                sendPowerLevelCallback(mCurrentPowerLevel);
            }
        }
    }

    /**
     * Only RUN, BICYCLE and WALK depend on Wifi. Without Wifi, RUN and BICYCLE give HIGH and WALK
     * gives MEDIUM. TRANSPORTATION is always MEDIUM, and every other type, STILL included, gives
     * LOW.
     */
    private PowerLevel getPowerLevel(ActivityType activityType) {
        Logger.d(LogcatCategory.ACTIVITIES, "PowerSaveManager getPowerLevel: "
                + activityType + ", " + mIsConnectedToWifi.get());
        PowerLevel powerLevel;
        switch (activityType) {
            case RUN:
            case BICYCLE:
                powerLevel =
                        mIsConnectedToWifi.get() ? PowerLevel.LOW : PowerLevel.HIGH;
                break;
            case TRANSPORTATION:
                powerLevel = PowerLevel.MEDIUM;
                break;
            case WALK:
                powerLevel =
                        mIsConnectedToWifi.get() ? PowerLevel.LOW : PowerLevel.MEDIUM;
                break;
            default:
                powerLevel = PowerLevel.LOW;
                break;
        }

        return powerLevel;
    }

    private void sendPowerLevelCallback(PowerLevel powerLevel) {
        mPowerSaveListener.onPowerSaveStateChanged(powerLevel, mEngineName);
    }
}
