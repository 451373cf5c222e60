/*
 * Adds a bookmark's timestamp, comment and online flag to the band identity and product name
 * inherited from DeviceInfo. It can be built empty and filled by setters, copied from a
 * DeviceInfo, or taken from a SourceInfo whose band device id and device name become identity and
 * product name. getSourceInfo maps those two fields back the other way.
 */
package com.velnenor.lifelog.logger.smartwear.bookmark;

import com.velnenor.lifelog.logger.SourceInfo;
import com.velnenor.lifelog.logger.smartwear.DeviceInfo;

/**
 * A life bookmark set on a band: when, on which band (identity and product name), its comment
 * and whether it was set while the band was online. The older bookmark that {@link BookmarkLog}
 * stores, which the {@code Bookmark} in this package (a copy of
 * {@code connecteddevices.bookmark.Bookmark}, kept out of the build) no longer is. Written from
 * its callers.
 */
public class SmartWearBookmark extends DeviceInfo {

    private long mTimestamp;
    private String mComment;
    private boolean mOnline;

    /** An empty bookmark, filled one stored column at a time. */
    public SmartWearBookmark() {
        super();
    }

    public SmartWearBookmark(DeviceInfo deviceInfo, long timestamp, boolean online) {
        // No comment is taken here, so mComment stays null until setComment is called.
        super(deviceInfo.getIdentity(), deviceInfo.getProductName());
        mTimestamp = timestamp;
        mOnline = online;
    }

    public SmartWearBookmark(SourceInfo sourceInfo, long timestamp, String comment,
            boolean online) {
        // The source's band device id becomes the identity and its device name the product name,
        // the reverse of what getSourceInfo does.
        super(sourceInfo.getSmartbandDeviceId(), sourceInfo.getDeviceName());
        mTimestamp = timestamp;
        mComment = comment;
        mOnline = online;
    }

    /** The band the bookmark was set on, as the source of its log. */
    public SourceInfo getSourceInfo() {
        // Argument order is product name, then identity; a new SourceInfo is built from the
        // current fields on every call.
        return SourceInfo.createSmartbandSourceInfo(mProductName, mIdentity);
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public String getComment() {
        return mComment;
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }

    public boolean isOnline() {
        return mOnline;
    }
}
