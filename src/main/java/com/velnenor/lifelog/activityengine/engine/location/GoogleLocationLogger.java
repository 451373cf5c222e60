/*
 * Wraps a LocationEngine so callers can turn Google location updates on and off and change their
 * rate. enable and disable flip an atomic flag under the object lock. enable creates a
 * LocationClient the first time, or reuses the existing one, and starts it at Frequency.NONE. The
 * other methods act only while the flag is set and an engine exists. When Play services is
 * unavailable, enable reports a SERVICE_MISSING ConnectionResult to the listener and creates no
 * engine.
 */
package com.velnenor.lifelog.activityengine.engine.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velnenor.lifelog.activityengine.engine.PowerManagerListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class GoogleLocationLogger {

    private final Context mContext;

    private final LocationClientListener mLocationClientListener;

    /**
     * Created by the first successful enable and kept through disable and destroy, so later
     * enables restart the same engine.
     */
    private LocationEngine mGoogleLocationEngine;

    private final AtomicBoolean mIsEnabled = new AtomicBoolean(false);

    public GoogleLocationLogger(Context context, LocationClientListener listener){
        mContext = context;
        mLocationClientListener = listener;
    }

    public synchronized void destroy(){
        if(mGoogleLocationEngine != null) {
            mGoogleLocationEngine.stop();
        }
    }

    public synchronized void enable(){
        // compareAndSet makes repeated enable calls no-ops; the flag stays true even when Play
        // services is missing, so a further enable does nothing until disable runs.
        if(mIsEnabled.compareAndSet(false,true)){
            if(isGooglePlayServicesAvailable(mContext)) {
                if(mGoogleLocationEngine != null) {
                  mGoogleLocationEngine.start(LocationEngine.Frequency.NONE);
                } else {
                    mGoogleLocationEngine = new LocationClient(mContext);
                    mGoogleLocationEngine.setLocationClientListener(mLocationClientListener);
                    mGoogleLocationEngine.start(LocationEngine.Frequency.NONE);
                }
            } else {
                // No engine exists on this path, so getCurrentLocation returns null, flush returns
                // false and the rate setters do nothing.
                ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING,null);
                mLocationClientListener.onConnectionChanged(result);
            }
        }
    }

    public synchronized void disable(){
        if(mIsEnabled.compareAndSet(true,false)) {
            if (mGoogleLocationEngine != null) {
                mGoogleLocationEngine.stop();
            }
        }
    }

    public Location getCurrentLocation() {
        if(mIsEnabled.get() && mGoogleLocationEngine != null) {
            return mGoogleLocationEngine.getCurrentLocation();
        } else {
            return null;
        }
    }

    /**
     * Returns true only when a Frequency.ONE request was actually issued, and false when disabled
     * or when no engine was created.
     */
    public boolean flush() {
        if(mIsEnabled.get()) {
            if (mGoogleLocationEngine != null) {
                mGoogleLocationEngine.start(LocationEngine.Frequency.ONE);
                return true;
            }
        }
        return false;
    }

    /**
     * Not synchronized; it checks the atomic flag and the engine reference rather than taking the
     * lock used by enable and disable.
     */
    public void setPowerLevel(PowerManagerListener.PowerLevel level) {
        if(mIsEnabled.get()) {
            if (mGoogleLocationEngine != null) {
                switch (level) {
                    case HIGH:
                        mGoogleLocationEngine.start(LocationEngine.Frequency.HIGH);
                        break;
                    case LOW:
                        mGoogleLocationEngine.start(LocationEngine.Frequency.LOW);
                        break;
                    case MEDIUM:
                        mGoogleLocationEngine.start(LocationEngine.Frequency.NORMAL);
                        break;
                    // NONE first requests Frequency.ONE and then settles the engine at NONE,
                    // whereas the default branch goes straight to NONE.
                    case NONE:
                        mGoogleLocationEngine.start(LocationEngine.Frequency.ONE);
                        mGoogleLocationEngine.start(LocationEngine.Frequency.NONE);
                        break;
                    default:
                        mGoogleLocationEngine.start(LocationEngine.Frequency.NONE);
                        break;
                }
            }
        }
    }

    public void setFrequency(LocationEngine.Frequency frequency) {
        if(mIsEnabled.get()){
            if(mGoogleLocationEngine != null){
                mGoogleLocationEngine.start(frequency);
            }
        }
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // A user-resolvable error counts as available, so enable still creates the client when
        // Play services only needs action from the user, such as an update.
        return (status == ConnectionResult.SUCCESS || GoogleApiAvailability.getInstance().isUserResolvableError(status));
    }
}
