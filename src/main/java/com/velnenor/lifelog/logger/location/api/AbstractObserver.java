/*
 * Base for observers that notify PackageListener callbacks of package changes. Subclasses
 * implement start and stop, and destroy stops observation and then drops every listener.
 */
package com.velnenor.lifelog.logger.location.api;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observes package changes and notifies listeners
 */
public abstract class AbstractObserver {

    protected Context mContext;
    protected boolean mStarted = false;
    /**
     * Copy-on-write, so iterating the list sees a snapshot while listeners are added or removed.
     */
    protected List<PackageListener> mListeners = new CopyOnWriteArrayList<>();

    protected AbstractObserver(Context context) {
        mContext = context;
    }

    public abstract void start();

    public abstract void stop();

    public void addListener(PackageListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }

        // There is no duplicate check: adding the same listener twice registers it twice, and
        // removeListener then removes only one occurrence.
        mListeners.add(listener);
    }

    public void removeListener(PackageListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }

        mListeners.remove(listener);
    }

    public void destroy() {
        stop();
        clearListeners();
    }

    private void clearListeners() {
        mListeners.clear();
    }

    public interface PackageListener {
        void onPackageChanged();
    }


}
