// Stand-in for Google Play services' com.google.android.gms.common.data.FreezableUtils: copies the
// entries of a data buffer into a list of its own, so that they stay usable after the buffer is
// released. The stand-in's entries (data events and items) are immutable, so the copy holds them.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
    private FreezableUtils() {
    }

    public static <E> ArrayList<E> freezeIterable(Iterable<E> iterable) {
        ArrayList<E> frozen = new ArrayList<>();
        for (E entry : iterable) {
            frozen.add(entry);
        }
        return frozen;
    }
}
