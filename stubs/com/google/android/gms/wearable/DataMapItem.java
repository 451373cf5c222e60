// Stand-in for Google Play services' com.google.android.gms.wearable.DataMapItem: a data item read
// back as the DataMap it was written from.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataMapItem {
    private final Uri mUri;
    private final DataMap mDataMap;

    private DataMapItem(DataItem item) {
        mUri = item.getUri();
        mDataMap = DataMap.fromByteArray(item.getData());
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(dataItem);
    }

    public Uri getUri() {
        return mUri;
    }

    public DataMap getDataMap() {
        return mDataMap;
    }
}
