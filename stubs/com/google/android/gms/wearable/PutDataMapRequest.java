// Stand-in for Google Play services' com.google.android.gms.wearable.PutDataMapRequest: a DataMap
// being built for a path; asPutDataRequest writes it to bytes.
package com.google.android.gms.wearable;

import java.util.UUID;

public class PutDataMapRequest {
    private final String mPath;
    private final DataMap mDataMap = new DataMap();
    private boolean mUrgent;

    private PutDataMapRequest(String path) {
        mPath = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    /** A request whose path is the prefix followed by a generated id, so each is a new item. */
    public static PutDataMapRequest createWithAutoAppendedId(String pathPrefix) {
        String prefix = pathPrefix.endsWith("/") ? pathPrefix : pathPrefix + "/";
        return new PutDataMapRequest(prefix + UUID.randomUUID().toString().replace("-", ""));
    }

    public DataMap getDataMap() {
        return mDataMap;
    }

    public PutDataMapRequest setUrgent() {
        mUrgent = true;
        return this;
    }

    public PutDataRequest asPutDataRequest() {
        PutDataRequest request = new PutDataRequest(mPath).setData(mDataMap.toByteArray());
        if (mUrgent) {
            request.setUrgent();
        }
        return request;
    }
}
