// Stand-in for Google Play services' com.google.android.gms.wearable.PutDataRequest: the path and
// bytes of a data item to put, and whether it is urgent.
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String mPath;
    private byte[] mData;
    private boolean mUrgent;

    PutDataRequest(String path) {
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("A path must start with a single / : " + path);
        }
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public byte[] getData() {
        return mData;
    }

    public PutDataRequest setData(byte[] data) {
        mData = data;
        return this;
    }

    public PutDataRequest setUrgent() {
        mUrgent = true;
        return this;
    }

    public boolean isUrgent() {
        return mUrgent;
    }
}
