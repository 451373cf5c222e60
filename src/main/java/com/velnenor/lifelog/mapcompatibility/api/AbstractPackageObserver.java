package com.velnenor.lifelog.mapcompatibility.api;

import android.content.Context;

/**
 * Abstract class to description capability of package observer
 */
public abstract class AbstractPackageObserver extends AbstractObserver<AbstractPackageObserver.PackageListener> {
    /**
     * Create AbstractPackageObserver instance
     *
     * @param context {@link Context} to access system resources
     */
    protected AbstractPackageObserver(Context context) {
        // Listener storage, null rejection and destroy() come from AbstractObserver; subclasses
        // supply start() and stop().
        super(context);
    }

    /**
     * {@link AbstractPackageObserver} calls the callbacks of the
     * {@link PackageListener} when an observed package changes.
     */
    public interface PackageListener {
        /**
         * Callback to indicate package changed.
         */
        public void onPackageChanged();
    }
}
