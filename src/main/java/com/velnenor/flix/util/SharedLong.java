package com.velnenor.flix.util;

import java.util.ArrayList;

/**
 * Holds a long that can be set by multiple clients. The value of the SharedLong depends on
 * all clients, combined according to the mode passed in the constructor. As long as no
 * client has set the long, the default value will be returned.
 */
public class SharedLong {

    /** Mode that will make the SharedLong have the value equal to the minimum of all clients' values */
    public static final int MODE_MIN = 0;
    /** Mode that will make the SharedLong have the value equal to the maximum of all clients' values */
    public static final int MODE_MAX = 1;
    /** Mode that will make the SharedLong have the value equal to the average of all clients' values */
    public static final int MODE_AVERAGE = 2;
    /** Mode that will make the SharedLong have the value equal to the sum of all clients' values */
    public static final int MODE_ADD = 3;
    /** Mode that will make the SharedLong have the value equal to the product of all clients' values */
    public static final int MODE_MULTIPLY = 4;

    /**
     * Expected to be MODE_MIN through MODE_MULTIPLY (0 to 4). Other values are accepted here and
     * only fail in get(), with mCached left false.
     */
    private int mMode;

    // The default value returned when there are no clients
    private long mDefaultValue;

    private boolean mCached;
    private long mCachedValue;
    private boolean mDisabled;

    /**
     * Only the first mNbrClients slots of both arrays are in use, and index i pairs a client with
     * its value.
     */
    private int mNbrClients;
    private Object[] mClients;
    private long[] mValues;

    private ArrayList<Listener> mListeners;

    /** Interface for listeners of value changes */
    public interface Listener {
        /**
         * Called when the value has changed.
         * @param sharedLong the SharedLong that has changed
         * @param newValue the new value
         */
        void onValueChanged(SharedLong sharedLong, long newValue);
    }

    /**
     * Constructor.
     * Same as {@link #SharedLong(int, long)} with a default value of {@code 0}.
     *
     * @param mode One of {@link #MODE_ADD}, {@link #MODE_AVERAGE}, {@link #MODE_MAX}, {@link #MODE_MIN}, {@link #MODE_MULTIPLY}
     */
    public SharedLong(int mode) {
        this(mode, 0);
    }

    /**
     * Constructor.
     * Same as {@link #SharedLong(int, long, int)} with an initial capacity of 4.
     *
     * @param mode One of {@link #MODE_ADD}, {@link #MODE_AVERAGE}, {@link #MODE_MAX}, {@link #MODE_MIN}, {@link #MODE_MULTIPLY}
     * @param defaultValue the default value to be used when no values are set
     */
    public SharedLong(int mode, long defaultValue) {
        this(mode, defaultValue, 4);
    }

    /**
     * Constructor.
     *
     * @param mode One of {@link #MODE_ADD}, {@link #MODE_AVERAGE}, {@link #MODE_MAX}, {@link #MODE_MIN}, {@link #MODE_MULTIPLY}
     * @param defaultValue the default value to be used when no values are set
     * @param initialCapacity the initial capacity of the number of clients that can be set
     */
    private SharedLong(int mode, long defaultValue, int initialCapacity) {
        mMode = mode;
        mDefaultValue = defaultValue;
        mClients = new Object[initialCapacity];
        mValues = new long[initialCapacity];
    }

    /**
     * Set the default value, i.e., the value to be used if no
     * clients have set the SharedLong.
     *
     * @param value the default value
     */
    public synchronized void setDefaultValue(long value) {
        mDefaultValue = value;
    }

    /**
     * Get the default value.
     *
     * @return the default value
     */
    public synchronized long getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * Get the shared long value depending on what all clients
     * have set.
     *
     * @return the shared long value
     */
    public synchronized long get() {
        long ret;
        // With no clients the default is returned directly and never cached. This branch is also
        // what keeps MODE_AVERAGE from dividing by zero.
        if (mNbrClients == 0) {
            ret = mDefaultValue;
        } else if (mCached) {
            ret = mCachedValue;
        } else {
            switch(mMode) {
            case MODE_MIN:
                // Starting at Long.MAX_VALUE is safe since at least one client exists, so the
                // result is always a stored value. For example, {3, -2, 7} gives -2.
                ret = Long.MAX_VALUE;
                for (int i = 0; i < mNbrClients; i++) {
                    long v = mValues[i];
                    if (v < ret) {
                        ret = v;
                    }
                }
                break;
            case MODE_MAX:
                ret = Long.MIN_VALUE;
                for (int i = 0; i < mNbrClients; i++) {
                    long v = mValues[i];
                    if (v > ret) {
                        ret = v;
                    }
                }
                break;
            case MODE_ADD:
                // Sums wrap on long overflow: Long.MAX_VALUE plus 1 gives Long.MIN_VALUE.
                ret = 0;
                for (int i = 0; i < mNbrClients; i++) {
                    ret += mValues[i];
                }
                break;
            case MODE_AVERAGE:
                ret = 0;
                for (int i = 0; i < mNbrClients; i++) {
                    ret += mValues[i];
                }
                // Division truncates toward zero: {5, 6} gives 5 and {-5, -6} gives -5.
                // mNbrClients is at least 1 here. The sum is formed in long before dividing and
                // wraps the same way as MODE_ADD.
                ret /= mNbrClients;
                break;
            case MODE_MULTIPLY:
                // Starting from 1 makes a single client yield its own value. Any client at 0 makes
                // the product 0, and products wrap on overflow.
                ret = 1;
                for (int i = 0; i < mNbrClients; i++) {
                    ret *= mValues[i];
                }
                break;
            default:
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
    public synchronized long get(Object client) {
        for (int i = 0; i < mNbrClients; i++) {
            // A client matches by identity, or by equals() called on the argument. A null client
            // matches only a stored null, the key used by set(long) and unset().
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
    public synchronized long get(Object client, long defaultValue) {
        for (int i = 0; i < mNbrClients; i++) {
            if (client == mClients[i] || (client != null && client.equals(mClients[i]))) {
                return mValues[i];
            }
        }
        return defaultValue;
    }

    /**
     * Set for a null client.
     *
     * @param value the new client value
     * @return the shared long value after this has been set
     */
    public long set(long value) {
        return set(null, value);
    }

    /**
     * Set value for specified client.
     *
     * @param client the client to set the value for
     * @param value the new client value
     * @return the shared long value after this has been set
     */
    public long set(Object client, long value) {

        // Check if to notify
        boolean hasListeners = mListeners != null;

        // prevValue is only computed when a listener list exists. Otherwise it stays 0 and is
        // never compared.
        long prevValue = 0;
        long currValue;
        synchronized(this) {
            // While disabled, nothing changes and nobody is notified; the current value is
            // returned.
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
            // A new client is appended, so clients keep the order in which they first set a value.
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
            // Listeners run after the lock is released, so another thread may already have changed
            // the value when a callback runs.
            currValue = notifyListeners(currValue, prevValue);
        }

        return currValue;
    }

    /**
     * Set all existing clients to the same value.
     *
     * @param value the new client value for all clients
     * @return the shared long value after this has been set
     */
    public long setAll(long value) {
        // Check if to notify
        boolean hasListeners = mListeners != null;

        long prevValue = 0;
        long currValue;
        synchronized(this) {
            if (mDisabled) {
                return get();
            }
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
     * @return the shared long value after this has been unset
     */
    public long unset() {
        return unset(null);
    }

    /**
     * Remove value for specified client.
     *
     * @param client the client to unset the value for
     * @return the shared long value after this has been unset
     */
    public long unset(Object client) {

        // Check if to notify
        boolean hasListeners = mListeners != null;

        long prevValue = 0;
        long currValue;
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
                    // Later entries shift down one slot, so getClient indices above i drop by one.
                    // The vacated slot is cleared to drop its reference. An absent client changes
                    // nothing.
                    if (i < mNbrClients - 1) {
                        System.arraycopy(mClients, i+1, mClients, i, mNbrClients - (i+1));
                        System.arraycopy(mValues, i+1, mValues, i, mNbrClients - (i+1));
                    }
                    mNbrClients--;
                    mClients[mNbrClients] = null;
                    mValues[mNbrClients] = 0;
                    break;
                }
            }
            // After the last client is removed, this returns the default value.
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
     * @return the shared long value after this has been unset
     */
    public long unsetAll() {
        // Check if to notify
        boolean hasListeners = mListeners != null;

        long prevValue = 0;
        long currValue;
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
                mValues[i] = 0;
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
     * Set combination mode of the long values from multiple clients.
     *
     * @param mode the new combination mode of client values
     */
    public synchronized void setMode(int mode) {
        mMode = mode;
        mCached = false;
    }

    /**
     * Ensure that the next time a value is updated, it is actually updated.
     */
    public synchronized void enable() {
        mDisabled = false;
    }

    /**
     * Ensure that the long value can not be updated.
     */
    public synchronized void disable() {
        mDisabled = true;
    }

    /**
     * Unset all clients and disable SharedLong value.
     */
    public synchronized void disableAndUnsetAll() {
        // unsetAll has to precede disable, or it would return early and keep all clients. Both run
        // under this lock, so listeners notified by unsetAll are called while it is held.
        unsetAll();
        disable();
    }

    /**
     * Check whether long value can be updated or not.
     * @return true if enabled, otherwise disabled
     * @see #disable()
     */
    public synchronized boolean isEnabled() {
        return !mDisabled;
    }

    /**
     * Get the number of clients.
     * @return the number of clients
     */
    public synchronized int getNbrClients() {
        return mNbrClients;
    }

    /**
     * Get the client with specified index.
     * @param index the index of the client
     * @return Client
     * @throws IllegalStateException if index is out of range
     */
    public synchronized Object getClient(int index) {
        if (index < 0 || index >= mNbrClients) {
            // Out-of-range indices throw IllegalStateException. The message reports index + 1 as
            // the count asked for.
            throw new IllegalStateException("SharedLong does not have " + (index + 1) + " clients.");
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
    private void ensureCapacity(int needed) {
        // Called only from set(), which already holds the lock.
        int oldCapacity = mClients.length;
        if (needed > oldCapacity) {
            // Growth example: capacity 4 needing 5 becomes max(5, 4*3/2+3) = 9, then 16 after
            // that.
            int newCapacity = Math.max(needed, ((oldCapacity * 3)/2) + 3);
            Object[] oldClients = mClients;
            long[] oldValues = mValues;
            mClients = new Object[newCapacity];
            mValues = new long[newCapacity];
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
        // Created on first use. Once created it stays non-null even when empty, so mutators then
        // always compute prevValue.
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
    private long notifyListeners(long currentValue, long prevValue) {
        // Only a real change of the combined value reaches listeners.
        if (mListeners != null && currentValue != prevValue) {
            ArrayList<Listener> listeners;
            synchronized (this) {
                listeners = new ArrayList<Listener>(mListeners);
            }
            int n = listeners.size();
            for (int i = 0; i < n; i++) {
                listeners.get(i).onValueChanged(this, currentValue);
            }
        }
        return currentValue;
    }
}
