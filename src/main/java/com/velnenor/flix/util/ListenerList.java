/*
 * Keeps listeners in two parallel lists, keys and listeners, where the entries at one index belong
 * together. Every add and remove changes both lists at the same index, so the pairing holds.
 * Listeners are read by position with get and size, in the order they were added. They can be
 * removed either by the listener itself or, all at once, by every entry sharing a key.
 */
package com.velnenor.flix.util;

import java.util.ArrayList;

/**
 * An ordered list of listeners, each optionally added under a key by which it can later be
 * removed.
 *
 * @param <K> the key type.
 * @param <L> the listener type.
 */
public class ListenerList<K, L> {
    protected final ArrayList<K> mKeys;
    protected final ArrayList<L> mListeners;

    public ListenerList(int capacity) {
        mKeys = new ArrayList<K>(capacity);
        mListeners = new ArrayList<L>(capacity);
    }

    /**
     * Appends the listener under the key (which may be null).
     */
    public void add(K key, L listener) {
        mKeys.add(key);
        mListeners.add(listener);
    }

    /**
     * Removes the first entry holding the listener.
     *
     * @return true if it was found.
     */
    public boolean remove(L listener) {
        // indexOf compares with equals, so only the first match goes; a listener added twice
        // remains once.
        int index = mListeners.indexOf(listener);
        if (index < 0) {
            return false;
        }
        mKeys.remove(index);
        mListeners.remove(index);
        return true;
    }

    /**
     * Removes every listener added under the key.
     *
     * @return the number removed.
     */
    public int removeByKey(K key) {
        int removed = 0;
        // Walks backward so that removing index i does not shift the entries still to be checked.
        for (int i = mKeys.size() - 1; i >= 0; i--) {
            K k = mKeys.get(i);
            if (k == null ? key == null : k.equals(key)) {
                mKeys.remove(i);
                mListeners.remove(i);
                removed++;
            }
        }
        return removed;
    }

    public L get(int index) {
        return mListeners.get(index);
    }

    public int size() {
        return mListeners.size();
    }
}
