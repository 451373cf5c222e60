/*
 * Holds one process-wide app state (default, try-it-out or offline) and tells registered listeners
 * when it changes. The singleton is created on first use through a holder class. Listeners are
 * held through weak references, so a listener no longer referenced elsewhere can be collected and
 * is then skipped. Adding, removing and notifying share the instance lock.
 */
package com.velnenor.lifelog.model;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AppState {

    public enum State {
        DEFAULT,
        TRY_IT_OUT,
        OFFLINE
    }

    /**
     * Cleared references are not pruned; they stay in the list and are skipped during
     * notification.
     */
    private final ArrayList<WeakReference<ChangeListener>> mListeners =
            new ArrayList<WeakReference<ChangeListener>>();

    private State mState = State.DEFAULT;


    private static class AppStateInstanceHolder {
        private static final AppState INSTANCE = new AppState();
    }


    public static AppState getInstance() {
        return AppStateInstanceHolder.INSTANCE;
    }


    /**
     * A listener equal to one already held is not added a second time. Cleared entries never
     * match, because equals is then called with null.
     */
    public synchronized void addListener(ChangeListener changeListener) {
        boolean alreadyExists = false;
        for (WeakReference<ChangeListener> weakReference : mListeners) {
            if (changeListener.equals(weakReference.get())) {
                alreadyExists = true;
                break;
            }
        }
        if (!alreadyExists) {
            mListeners.add(new WeakReference<ChangeListener>(changeListener));
        }
    }
    /**
     * Removes only the first equal entry, and does nothing when none matches.
     */
    public synchronized void removeListener(ChangeListener changeListener) {
        WeakReference<ChangeListener> weakReferenceToRemove = null;
        for (WeakReference<ChangeListener> weakReference : mListeners) {
            if (changeListener.equals(weakReference.get())) {
                weakReferenceToRemove = weakReference;
                break;
            }
        }
        if (weakReferenceToRemove != null) {
            mListeners.remove(weakReferenceToRemove);
        }
    }

    public State getState() {
        return mState;
    }

    /**
     * Setting the current state again does nothing, so listeners hear only real changes, with the
     * new state passed in.
     */
    public void setState(State state) {
        if (state != mState) {
            mState = state;
            notifyOnAppStateChanged(mState);
        }
    }


    /**
     * Listeners run while the lock is held. The loop walks a copy of the list, so a listener may
     * add or remove listeners during this loop.
     */
    private synchronized void notifyOnAppStateChanged(State state) {
        for (WeakReference<AppState.ChangeListener> weakReference
                : new ArrayList<WeakReference<AppState.ChangeListener>>(mListeners)) {
            AppState.ChangeListener listener = weakReference.get();
            if (listener != null) {
                listener.onAppStateChanged(state);
            }
        }
    }


    public interface ChangeListener {
        void onAppStateChanged(State newState);
    }
}
