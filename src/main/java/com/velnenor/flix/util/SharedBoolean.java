package com.velnenor.flix.util;

import java.util.ArrayList;

/**
 * Holds a boolean that can be set by multiple clients. The value of the SharedBoolean depends on
 * all clients. With the {@link #OR} mode, if any client sets the boolean to true, the value will also be
 * true. The {@link #AND} mode instead requires
 * that all clients have set the boolean to true for the final value to also be true. As long as
 * no client has set the boolean, the default value will be returned.
 */
public class SharedBoolean {

    /** Mode to combine values from clients with the OR operator */
    public static final int OR = 0;
    /** Mode to combine values from clients with the AND operator */
    public static final int AND = 1;

    /**
     * Mode that will make the SharedBoolean have the value 1 AND-ed together from all clients;
     * any one client having the value 0 will make the SharedBoolean 0.
     */
    public static final int MODE_ALL_TRUE = 1;
    /**
     * Mode that will make the SharedBoolean have the value 1 OR-ed together from all clients;
     * any one client having the value 1 will make the SharedBoolean 1.
     */
    public static final int MODE_ANY_TRUE = 0;

    /**
     * OR equals MODE_ANY_TRUE (0) and AND equals MODE_ALL_TRUE (1), so either pair of names may be
     * passed. Any other value is accepted here and only fails when get() computes a value.
     */
    private int mMode;

    // The default value returned when there are no clients
    private boolean mDefaultValue;

    /**
     * mCachedValue is valid only while mCached is true. Every mutator clears mCached under the
     * lock before changing any value.
     */
    private boolean mCached;
    private boolean mCachedValue;

    // Do not update value any more
    private boolean mDisabled;

    /**
     * Only the first mNbrClients slots of mClients and mValues are in use. Index i pairs client i
     * with its value in both arrays.
     */
    private int mNbrClients;
    private Object[] mClients;
    private boolean[] mValues;

    private ArrayList<Listener> mListeners;

    /** Interface for listeners of value changes */
    public interface Listener {
        /**
         * Called when the value has changed.
         * @param sharedBoolean the SharedBoolean that has changed
         * @param newValue the new value
         */
        void onValueChanged(SharedBoolean sharedBoolean, boolean newValue);
    }

    /**
     * Constructor.
     * Same as {@link #SharedBoolean(int, boolean)} with a default value of {@code false}.
     *
     * @param mode One of {@link #AND} or {@link #OR}
     */
    public SharedBoolean(int mode) {
        this(mode, false);
    }

    /**
     * Constructor.
     * Same as {@link #SharedBoolean(int, boolean, int)} with an initial capacity of 4.
     *
     * @param mode One of {@link #AND} or {@link #OR}
     * @param defaultValue the default value to be used when no values are set
     */
    public SharedBoolean(int mode, boolean defaultValue) {
        this(mode, defaultValue, 4);
    }

    /**
     * Constructor.
     *
     * @param mode One of {@link #AND} or {@link #OR}
     * @param defaultValue the default value to be used when no values are set
     * @param initialCapacity the initial capacity of the number of clients that can be set
     */
    private SharedBoolean(int mode, boolean defaultValue, int initialCapacity) {
        mMode = mode;
        mDefaultValue = defaultValue;
        mClients = new Object[initialCapacity];
        mValues = new boolean[initialCapacity];
    }

    /**
     * Set the default value, i.e., the value to be used if no
     * clients have set the SharedBoolean.
     *
     * @param value the default value
     */
    public synchronized void setDefaultValue(boolean value) {
        mDefaultValue = value;
    }

    /**
     * Get the default value, i.e., the current value if no
     * clients have set the SharedBoolean.
     *
     * @return the current default value
     */
    public synchronized boolean getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * Get the shared boolean value depending on what all clients
     * have set.
     *
     * @return the shared boolean value
     */
    public boolean isTrue() {
        return get();
    }

    /**
     * Get the negated shared boolean value depending on what all clients
     * have set.
     *
     * @return true if the shared boolean value is false
     */
    public boolean isFalse() {
        return !get();
    }

    /**
     * Get the shared boolean value depending on what all clients
     * have set. The value will either be AND or OR of all set values.
     *
     * @return the shared boolean value
     */
    public synchronized boolean get() {
        boolean ret;
        // With no clients the default is returned even in AND mode, so an empty AND is not
        // vacuously true. The default is read directly here and never cached, so setDefaultValue
        // needs no cache reset.
        if (mNbrClients == 0) {
            ret = mDefaultValue;
        } else if (mCached) {
            ret = mCachedValue;
        } else {
            // The scan stops early: at the first true in OR mode, and at the first false in AND
            // mode. For example, {false, true, false} gives true for OR and false for AND.
            switch(mMode) {
            case MODE_ANY_TRUE:
                ret = false;
                for (int i = 0; i < mNbrClients; i++) {
                    if (mValues[i]) {
                        ret = true;
                        break;
                    }
                }
                break;
            case MODE_ALL_TRUE:
                ret = true;
                for (int i = 0; i < mNbrClients; i++) {
                    if (!mValues[i]) {
                        ret = false;
                        break;
                    }
                }
                break;
            default:
                // An unknown mode fails here, on the first get() with clients and no cached value,
                // and leaves mCached false.
                throw new IllegalStateException("Illegal composition mode");
            }
            mCachedValue = ret;
            mCached = true;
        }
        return ret;
    }

    /**
     * Get the client value.
     *
     * @param client the client to get value for
     * @return the client value
     * @throws IllegalStateException if the client does not exist
     */
    public synchronized boolean get(Object client) {
        for (int i = 0; i < mNbrClients; i++) {
            // A client matches by identity, or by equals() called on the argument. A null client
            // matches only a stored null, which is the key used by the overloads that take no
            // client.
            if (client == mClients[i] || (client != null && client.equals(mClients[i]))) {
                return mValues[i];
            }
        }
        throw new IllegalStateException("Client not found");
    }

    /**
     * Get the client value, and return a default value if the client does
     * not exist.
     *
     * @param client the client to get value for
     * @param defaultValue the value to return if client does not exist
     * @return the client value, or default value if not existing
     */
    public synchronized boolean get(Object client, boolean defaultValue) {
        for (int i = 0; i < mNbrClients; i++) {
            if (client == mClients[i] || (client != null && client.equals(mClients[i]))) {
                return mValues[i];
            }
        }
        return defaultValue;
    }

    /**
     * Set to true for a null client.
     *
     * @return the shared boolean value after this has been set
     */
    public boolean set() {
        return set(true);
    }

    /**
     * Set for a null client.
     *
     * @param value the value to set
     * @return the shared boolean value after this has been set
     */
    public boolean set(boolean value) {
        return set(null, value);
    }

    /**
     * Set to true for a client.
     *
     * @param client the client setting the boolean
     * @return the shared boolean value after this has been set
     */
    public boolean set(Object client) {
        return set(client, true);
    }

    /**
     * Set value for specified client.
     *
     * @param client the client to set the value for
     * @param value the new client boolean value
     * @return the shared boolean value after this has been set
     */
    public boolean set(Object client, boolean value) {

        // Check if to notify
        boolean hasListeners = mListeners != null;

        // prevValue is only computed when a listener list exists. Otherwise it stays false and is
        // never compared.
        boolean prevValue = false;
        boolean currValue;
        synchronized(this) {
            // While disabled, mutators change nothing, notify no one and just return the current
            // value.
            if (mDisabled) {
                return get();
            }
            if (hasListeners) {
                prevValue = get();
            }
            mCached = false;
            boolean found = false;
            for (int i = 0; i < mNbrClients; i++) {
                if (client == mClients[i] || (client != null && client.equals(mClients[i]))) {
                    mValues[i] = value;
                    found = true;
                    break;
                }
            }
            // A new client is appended, so clients stay in the order they first set a value;
            // getClient(i) follows that order.
            if (!found) {
                ensureCapacity(mNbrClients + 1);
                mClients[mNbrClients] = client;
                mValues[mNbrClients] = value;
                mNbrClients++;
            }
            currValue = get();
        }

        // Notify listeners of changed value
        if (hasListeners) {
            // Listeners run after the lock is released, so another thread may change the value
            // before or during a callback. newValue is the value computed inside the lock.
            currValue = notifyListeners(currValue, prevValue);
        }

        return currValue;
    }

    /**
     * Set all existing clients to the same value.
     *
     * @param value the new client boolean value for all clients
     * @return the shared boolean value after this has been set
     */
    public boolean setAll(boolean value) {
        // Check if to notify
        boolean hasListeners = mListeners != null;

        boolean prevValue = false;
        boolean currValue;
        synchronized(this) {
            if (mDisabled) {
                return get();
            }
            // setAll only overwrites existing clients, so with none it throws instead of adding
            // any.
            if (mNbrClients == 0) {
                throw new IllegalStateException("SharedBoolean does not have any clients yet.");
            }
            if (hasListeners) {
                prevValue = get();
            }
            mCached = false;
            for (int i = 0; i < mNbrClients; i++) {
                mValues[i] = value;
            }
            currValue = get();
        }

        // Notify listeners of changed value
        if (hasListeners) {
            currValue = notifyListeners(currValue, prevValue);
        }

        return currValue;
    }

    /**
     * Unset for a null client.
     *
     * @return the shared boolean value after this has been unset
     */
    public boolean unset() {
        return unset(null);
    }

    /**
     * Unset value for specified client.
     *
     * @param client the client to unset the value for
     * @return the shared boolean value after this has been unset
     */
    public boolean unset(Object client) {

        // Check if to notify
        boolean hasListeners = mListeners != null;

        boolean prevValue = false;
        boolean currValue;
        synchronized(this) {
            if (mDisabled) {
                return get();
            }
            if (hasListeners) {
                prevValue = get();
            }
            mCached = false;
            for (int i = 0; i < mNbrClients; i++) {
                if (client == mClients[i] || (client != null && client.equals(mClients[i]))) {
                    // Removal shifts later entries down one slot, so later clients' indices drop
                    // by one. The freed last slot is cleared to drop its reference. An absent
                    // client leaves the entries unchanged.
                    if (i < mNbrClients - 1) {
                        System.arraycopy(mClients, i+1, mClients, i, mNbrClients - (i+1));
                        System.arraycopy(mValues, i+1, mValues, i, mNbrClients - (i+1));
                    }
                    mNbrClients--;
                    mClients[mNbrClients] = null;
                    mValues[mNbrClients] = false;
                    break;
                }
            }
            // If the last client was just removed, this is the default value again.
            currValue = get();
        }

        // Notify listeners of changed value
        if (hasListeners) {
            currValue = notifyListeners(currValue, prevValue);
        }

        return currValue;
    }

    /**
     * Remove all clients.
     *
     * @return the shared boolean value after this has been unset
     */
    public boolean unsetAll() {
        // Check if to notify
        boolean hasListeners = mListeners != null;

        boolean prevValue = false;
        boolean currValue;
        synchronized(this) {
            if (mDisabled) {
                return get();
            }
            if (hasListeners) {
                prevValue = get();
            }
            mCached = false;
            for (int i = 0; i < mNbrClients; i++) {
                mClients[i] = null;
                mValues[i] = false;
            }
            mNbrClients = 0;
            currValue = get();
        }

        // Notify listeners of changed value
        if (hasListeners) {
            currValue = notifyListeners(currValue, prevValue);
        }

        return currValue;
    }

    /**
     * Set and compare shared boolean value before and after.
     *
     * @param client the client to set the value for
     * @param value the new client boolean value
     * @return true if value has changed
     */
    public synchronized boolean setAndCompare(Object client, boolean value) {
        // Synchronized so no other thread can change the value between reading prevValue and
        // calling set(). set() reenters the same lock, so its listeners are notified while the
        // lock is still held.
        boolean prevValue = get();
        boolean nextValue = set(client, value);
        // Return true if value has changed
        return prevValue != nextValue;
    }

    /**
     * Unset and compare shared boolean value before and after.
     *
     * @param client the client to unset the value for
     * @return true if value has changed
     */
    public synchronized boolean unsetAndCompare(Object client) {
        boolean prevValue = get();
        boolean currValue = unset(client);
        // Return true if value has changed
        return prevValue != currValue;
    }

    /**
     * Set combination mode of the boolean values from multiple clients.
     *
     * @param mode the new combination mode of client values
     */
    public synchronized void setMode(int mode) {
        mCached = false;
        mMode = mode;
    }

    /**
     * Ensure that the next time a value is updated, it is actually updated.
     */
    public synchronized void enable() {
        mDisabled = false;
    }

    /**
     * Ensure that the boolean value can not be updated.
     */
    public synchronized void disable() {
        mDisabled = true;
    }

    /**
     * Unset all clients and disable boolean value.
     */
    public synchronized void disableAndUnsetAll() {
        // unsetAll must run before disable. With the order swapped, unsetAll would return early
        // while disabled and leave every client in place. Both run under this lock, so any
        // listeners notified by unsetAll are called while the lock is held.
        unsetAll();
        disable();
    }

    /**
     * Check whether boolean value can be updated or not.
     * @return true if enabled, otherwise disabled
     * @see #disable()
     */
    public synchronized boolean isEnabled() {
        return !mDisabled;
    }

    /**
     * Get the number of clients that have set the boolean.
     * @return the number of clients
     */
    public synchronized int getNbrClients() {
        return mNbrClients;
    }

    /**
     * Get the client object with the specified index.
     * @param index the index of the client (in array of all clients)
     * @return Client object
     * @throws IllegalStateException if index is out of range
     */
    public synchronized Object getClient(int index) {
        if (index < 0 || index >= mNbrClients) {
            // Out-of-range indices throw IllegalStateException, not an index exception. The
            // message reports index + 1 as the number of clients asked for.
            throw new IllegalStateException("SharedBoolean does not have " + (index + 1) + " clients.");
        }
        return mClients[index];
    }

    public synchronized boolean hasClient(Object client) {
        for (int i = 0; i < mNbrClients; i++) {
            if (client == mClients[i] || (client != null && client.equals(mClients[i]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ensure that there is enough room for the specified number of elements.
     *
     * @param needed the minimum capacity needed
     */
    private synchronized void ensureCapacity(int needed) {
        int oldCapacity = mClients.length;
        if (needed > oldCapacity) {
            // Growth example: capacity 4 needing 5 becomes max(5, 4*3/2+3) = 9, and 9 then becomes
            // 16. Only the mNbrClients entries in use are copied.
            int newCapacity = Math.max(needed, ((oldCapacity * 3)/2) + 3);
            Object[] oldClients = mClients;
            boolean[] oldValues = mValues;
            mClients = new Object[newCapacity];
            mValues = new boolean[newCapacity];
            System.arraycopy(oldClients, 0, mClients, 0, mNbrClients);
            System.arraycopy(oldValues, 0, mValues, 0, mNbrClients);
        }
    }

    /**
     * Add value change listener.
     *
     * @param listener the listener to be added
     * @see #removeListener(Listener)
     */
    public synchronized void addListener(Listener listener) {
        // The list is created on first use. Once created it stays non-null even when emptied, so
        // mutators then always compute prevValue.
        if (mListeners == null) {
            mListeners = new ArrayList<Listener>();
        }
        mListeners.add(listener);
    }

    /**
     * Remove value change listener.
     *
     * @param listener the listener to be removed
     * @see #addListener(Listener)
     */
    public synchronized void removeListener(Listener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Notify listeners if the value has changed.
     *
     * @param currentValue the current value
     * @param prevValue the previous value
     * @return the current value
     */
    private boolean notifyListeners(boolean currentValue, boolean prevValue) {
        // Listeners are called only when the combined value actually changed. The value is
        // returned so callers can pass it straight on.
        if (mListeners != null && currentValue != prevValue) {
            Listener[] listeners;
            synchronized (this) {
                listeners = mListeners.toArray(new Listener[mListeners.size()]);
            }
            int n = listeners.length;
            for (int i = 0; i < n; i++) {
                listeners[i].onValueChanged(this, currentValue);
            }
        }
        return currentValue;
    }
}
