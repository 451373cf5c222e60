package com.velnenor.lifelog.mapcompability.location.observer;

import android.content.Context;

import com.velnenor.lifelog.mapcompatibility.api.AbstractPackageObserver;

/**
 * Location package observer factory
 */
public class LocationPackageObserverFactory {

    /**
     * Holds only static factory methods and is never instantiated.
     */
    private LocationPackageObserverFactory() {
    }

    /**
     * Create {@link AbstractPackageObserver} implementation
     *
     * @param context {@link Context} to access system resources
     * @return A {@link AbstractPackageObserver} observing the GMS package
     */
    public static AbstractPackageObserver createLocationPackageObserver(Context context) {
        // Each call returns a new observer; callers see only the AbstractPackageObserver type.
        return new GoogleLocationPackageObserver(context);
    }
}
