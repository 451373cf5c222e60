package com.velnenor.lifelog.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link VideoGameController} having responsibility to move time in all
 * listening components.
 */
public class VideoGameController {

    /**
     * 300 * 1000 = 300000, in the same unit as the times passed to moved().
     */
    private static final long TIME_BULK_LIMIT = 300 * 1000;

    private final List<VideoGameListener> mListeners = new ArrayList<VideoGameListener>();

    private long mDeltaTime;

    /**
     * Adds a new {@link VideoGameListener} so that it can be notified of time
     * movement.
     *
     * @param listener the listener to add
     */
    public void addVideoGameListener(VideoGameListener listener) {
        // Duplicates are refused so each listener gets every move only once.
        if (listener == null || mListeners.contains(listener)) {
            return;
        }
        mListeners.add(listener);
    }

    /**
     * Removes a previously added {@link VideoGameListener}.
     *
     * @param listener the listener to remove
     */
    public void removeVideoGameListener(VideoGameListener listener) {
        if (listener == null) {
            return;
        }
        mListeners.remove(listener);
    }

    /**
     * Sends info about a time movement to all listeners.
     *
     * @param moveFrom the time to move from
     * @param moveTo the time to move to
     * @param isPaused {@code true} to notify listeners regardless of the accumulated time
     */
    public void moved(long moveFrom, long moveTo, boolean isPaused) {
        // Both branches add the step to the running total. Steps keep their sign, so moves forward
        // and back cancel out.
        if (mDeltaTime == 0) {
            mDeltaTime = moveTo - moveFrom;
        } else {
            mDeltaTime = mDeltaTime + (moveTo - moveFrom);
        }

        // Example: steps of 200000 and then 150000 add up to 350000, which is over the limit, so
        // listeners get moveTo and the total restarts at 0. A step of +200000 followed by one of
        // -200000 never notifies.
        if (isPaused || Math.abs(mDeltaTime) > TIME_BULK_LIMIT) {
            notifyListeners(moveTo);
            mDeltaTime = 0;
        }
    }

    private void notifyListeners(long time) {
        for (VideoGameListener listener : mListeners) {
            listener.moveTo(time);
        }
    }
}
