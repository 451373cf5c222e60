// Stand-in for Google Play services' com.google.android.gms.wearable.DataEventBuffer: the data
// events handed to WearableListenerService.onDataChanged, readable until released.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private List<DataEvent> mEvents;

    DataEventBuffer(List<DataEvent> events) {
        mEvents = new ArrayList<>(events);
    }

    public int getCount() {
        return mEvents == null ? 0 : mEvents.size();
    }

    public DataEvent get(int position) {
        if (mEvents == null) {
            throw new IllegalStateException("The buffer has been released");
        }
        return mEvents.get(position);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        if (mEvents == null) {
            throw new IllegalStateException("The buffer has been released");
        }
        return mEvents.iterator();
    }

    public void release() {
        mEvents = null;
    }
}
