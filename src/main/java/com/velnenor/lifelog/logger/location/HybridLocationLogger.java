package com.velnenor.lifelog.logger.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.velnenor.lifelog.logger.location.client.AbstractLocationManager;
import com.velnenor.lifelog.logger.location.client.FusedLocationManager;
import com.velnenor.lifelog.logger.location.client.GpsLocationManager;
import com.velnenor.lifelog.logger.location.util.DebugLog;

/**
 * This class provides Location logging with GPS Location and Fused Location.<br/>
 * To reduce location error and power consumption,
 * this class switches between GPS Location while the GPS satellites are found,
 * and Fused Location while the satellites are lost.
 */
public class HybridLocationLogger extends LocationLogger implements AbstractLocationManager.LocationListener,
        GpsLocationManager.RequestStatusListener {

    /**
     * Key for saving Hybrid Location parameters.
     */
    public static final String KEY_PARAMS = "hybrid_location_params";

    /** GPS Location client for Hybrid Location logging. */
    private GpsLocationManager mGpsLocationManager;

    /** Fused Location client for Hybrid Location logging. */
    private FusedLocationManager mFusedLocationManager;

    /** Location config object. */
    private HybridLocationLoggerConfig mConfig;

    /** Flag, which means if the Location logging is started or stopped. */
    private boolean mStarted = false;

    /** Flag, which means if the Location logging is suspended or restarted. */
    private boolean mSuspended = true;

    /**
     * Flag, which means if the GPS is being used right or not.<br/>
     * This is used to decide the priority,
     * and switching requests between GPS and Fused Location managers.
     */
    private boolean mGpsUsed = false;

    /**
     * Flag, which means GPS updates are suspended and Fused Location is requested as well.<br/>
     * While this is set, locations are reported with the balanced priority.
     */
    private boolean mPowerSaving = false;

    /** Flag, which means flush has been requested by client. */
    private boolean mFlushed = false;

    /** Internal lock object. */
    private Object mFlushLock = new Object();

    /**
     * Constructor.
     *
     * @param context the context which has to be represented by self.
     * @param listener the listener to be called when events occurred in logger.
     */
    public HybridLocationLogger(Context context, LocationLoggerListener listener) {
        // The logger listens for locations from both managers, but for status events only from the
        // GPS manager. So onGpsUpdatesSuspended and onGpsUpdatesRestarted always come from GPS.
        super(context, listener);
        mGpsLocationManager = new GpsLocationManager(mContext);
        mGpsLocationManager.addLocationListener(this);
        mGpsLocationManager.addStatusListener(this);
        mFusedLocationManager = new FusedLocationManager(mContext);
        mFusedLocationManager.addLocationListener(this);

        // set default config.
        setDefaultConfig();
    }

    /**
     * The defaults are only stored in mConfig. The managers receive a bundle only through
     * setConfig.
     */
    private void setDefaultConfig() {
        HybridLocationLoggerParams defaultParams = new HybridLocationLoggerParams.Builder().build();
        mConfig = new HybridLocationLoggerConfig(defaultParams);
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.LocationLogger#destroy()
     */
    @Override
    public void destroy() {
        // disable runs first, so requests on both managers are cancelled before the managers are
        // destroyed.
        disable();
        mGpsLocationManager.destroy();
        mFusedLocationManager.destroy();
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.LocationLogger#getType()
     */
    @Override
    public LocationLoggerType getType() {
        return LocationLoggerType.HYBRID_LOCATION;
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.LocationLogger#enable()
     */
    @Override
    public boolean enable() {
        // Repeated calls do nothing and still return true. Start always begins on GPS with power
        // saving off.
        synchronized (this) {
            if (!mStarted) {
                dispatchPowerTrace("START : hybrid");
                requestUpdates();
                mStarted = true;
                mSuspended = false;
            }
            return true;
        }
    }

    /**
     * Callers hold the lock on this. Fused is cancelled only when it may be the active source. If
     * GPS was already in use, a power-saving fused request may still run alongside.
     */
    private void requestUpdates() {
        DebugLog.time("");
        if (!mGpsUsed) {
            mFusedLocationManager.cancelRequest();
        }
        mGpsLocationManager.requestUpdates();
        mGpsUsed = true;
        mPowerSaving = false;
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.LocationLogger#disable()
     */
    @Override
    public void disable() {
        // Cancels both managers, so a later enable starts again from GPS.
        synchronized (this) {
            if (mStarted) {
                dispatchPowerTrace("STOP : hybrid");
                cancelRequest();
                mStarted = false;
                mSuspended = true;
            }
        }
    }

    /**
     * Both managers are cancelled whatever the flags say, and both flags are reset. The next
     * requestUpdates then cancels fused again, which is harmless.
     */
    private void cancelRequest() {
        DebugLog.time("");
        mGpsLocationManager.cancelRequest();
        mFusedLocationManager.cancelRequest();
        mGpsUsed = false;
        mPowerSaving = false;
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.LocationLogger#flush()
     */
    @Override
    public boolean flush() {
        // Returns false and sets no flush flag when logging was never enabled. Java monitors are
        // reentrant, so the nested locks on this, including the one in updateRequest, do not
        // block.
        synchronized (this) {
            DebugLog.time("");
            synchronized (this) {
                if (!mStarted) {
                    return false;
                }
            }

            // mFlushed is set before the update is requested. A location arriving right after the
            // update is then already reported as flushed.
            synchronized (mFlushLock) {
                dispatchFlushLocation();
                mFlushed = true;
                updateRequest();
            }
            return true;
        }
    }

    /**
     * Only the active source is asked to update: GPS while mGpsUsed, fused otherwise.
     */
    private void updateRequest() {
        DebugLog.time("");
        synchronized (this) {
            if (mGpsUsed) {
                mGpsLocationManager.updateRequest();
            } else {
                mFusedLocationManager.updateRequest();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.LocationLogger#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        // Reads the managers' own state rather than mStarted or mSuspended.
        return mGpsLocationManager.isStarted() || mFusedLocationManager.isStarted();
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.LocationLogger#restart()
     */
    @Override
    public void restart() {
        // Only resumes a logger that is both enabled and suspended. Resuming always goes back to
        // GPS, whichever source was active before suspend.
        DebugLog.time("");
        synchronized (this) {
            if (mStarted && mSuspended) {
                dispatchPowerTrace("RESTART : hybrid");
                requestUpdates();
                mSuspended = false;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.LocationLogger#suspend()
     */
    @Override
    public void suspend() {
        // mStarted stays true, so restart can resume, and disable can still stop later.
        DebugLog.time("");
        synchronized (this) {
            if (mStarted && !mSuspended) {
                dispatchPowerTrace("SUSPEND : hybrid");
                cancelRequest();
                mSuspended = true;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.LocationLogger#setConfig(LocationLoggerConfig)
     */
    @Override
    public void setConfig(LocationLoggerConfig<?> config) {
        DebugLog.time("");
        // Throws ClassCastException for a config that is not a HybridLocationLoggerConfig. A null
        // config fails at get().
        mConfig = (HybridLocationLoggerConfig) config;

        HybridLocationLoggerParams params = mConfig.get();
        synchronized (this) {
            // Both managers receive the same bundle.
            Bundle bundle = params.toConfig();
            mGpsLocationManager.setConfig(bundle);
            mFusedLocationManager.setConfig(bundle);
        }
    }

    @Override
    public LocationLoggerConfig<?> getConfig() {
        return mConfig;
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.LocationLogger#stopPowerSaving()
     */
    @Override
    public void stopPowerSaving() {
        // mPowerSaving is left as it is here. Only the GPS-suspend events, requestUpdates and
        // cancelRequest change it.
        DebugLog.time("");
        synchronized (this) {
            if (mStarted && !mGpsUsed) {
                dispatchPowerTrace("SWITCH : fused -> gps");
                mFusedLocationManager.cancelRequest();
                mGpsLocationManager.requestUpdates();
                mGpsUsed = true;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.LocationLogger#startPowerSaving()
     */
    @Override
    public void startPowerSaving() {
        // Moves fully to fused. Because GPS is no longer used, locations are reported with
        // balanced priority.
        DebugLog.time("");
        synchronized (this) {
            if (mStarted && mGpsUsed) {
                dispatchPowerTrace("SWITCH : gps -> fused");
                mGpsLocationManager.cancelRequest();
                mFusedLocationManager.requestUpdates();
                mGpsUsed = false;
                mPowerSaving = false;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.client.GpsLocationManager.RequestStatusListener#
     * onGpsUpdatesSuspended()
     */
    @Override
    public void onGpsUpdatesSuspended() {
        // While GPS is used, its request is kept and fused is added beside it, and mPowerSaving
        // marks that mix. While GPS is not used, any GPS request is cancelled and fused is
        // requested.
        DebugLog.time("");
        synchronized (this) {
            if (mStarted) {
                if (mGpsUsed) {
                    dispatchPowerTrace("SWITCH : gps -> network");
                    mFusedLocationManager.requestUpdates();
                    mPowerSaving = true;
                } else {
                    dispatchPowerTrace("SWITCH : gps -> fused");
                    mGpsLocationManager.cancelRequest();
                    mFusedLocationManager.requestUpdates();
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.client.GpsLocationManager.RequestStatusListener#
     * onGpsUpdatesRestarted()
     */
    @Override
    public void onGpsUpdatesRestarted() {
        // While GPS is used, the extra fused request is dropped and high accuracy resumes.
        // Otherwise fused stays the only source.
        DebugLog.time("");
        synchronized (this) {
            if (mStarted) {
                if (mGpsUsed) {
                    dispatchPowerTrace("SWITCH : fusd -> gps");
                    mFusedLocationManager.cancelRequest();
                    mPowerSaving = false;
                } else {
                    dispatchPowerTrace("SWITCH : gps -> fused");
                    mGpsLocationManager.cancelRequest();
                    mFusedLocationManager.requestUpdates();
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.client.AbstractLocationManager.
     * LocationListener#onClientEnabled()
     */
    @Override
    public void onClientEnabled() {
        // No-op.
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.client.AbstractLocationManager.
     * LocationListener#onClientDisabled()
     */
    @Override
    public void onClientDisabled() {
        // No-op.
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.client.AbstractLocationManager.
     * LocationListener#onLocationChanged(android.location.Location)
     */
    @Override
    public void onLocationChanged(Location location) {
        // The flag is read under the lock, but the listener is called outside it, so listener code
        // does not run while this is held.
        DebugLog.d("LOCATION CHANGED=" + location);
        // specify priority based on whether GPS is in use.
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        synchronized (this) {
            // GPS in use without power saving gives 100, high accuracy. Any other state gives 102,
            // balanced.
            if (mGpsUsed && !mPowerSaving) {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            }
        }

        // notify the location, and report it as flushed if a flush is pending.
        dispatchLocationChanged(location, priority);
        // Only the first location after a flush is reported as flushed. It is also delivered
        // through onLocationChanged first.
        synchronized (mFlushLock) {
            if (mFlushed) {
                dispatchLocationFlushed(location);
                mFlushed = false;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.lifelog.logger.location.client.AbstractLocationManager.
     * LocationListener#onStatusChanged(int)
     */
    @Override
    public void onStatusChanged(int status) {
        // A status of 0 is passed on as the error code itself, not as ERROR_INITIALIZE. Statuses
        // other than 0 and 2 are ignored.
        switch (status) {
            case AbstractLocationManager.STATUS_OUT_OF_SERVICE:
                // initialization failure matters only while GPS is not in use.
                synchronized (this) {
                    if (!mGpsUsed) {
                        dispatchInitFailed(status);
                    }
                }
                break;
            case AbstractLocationManager.STATUS_AVAILABLE:
                dispatchInitSucceeded();
                break;
            default:
                break;
        }
    }
}
