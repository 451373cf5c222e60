package com.velnenor.lifelog.logger.smartwear.bookmark;

import android.net.Uri;

import com.velnenor.lifelog.logger.smartwear.DeviceInfo;

/**
 * Represents a bookmark with an attached file.
 */
public class AttachableBookmark extends SmartWearBookmark {

    private Uri mAttachmentUri;
    private String mAttachmentType;

    /**
     * Package-private so BookmarkAttachmentLog can start an empty bookmark and fill it one stored
     * column at a time.
     */
    AttachableBookmark() {
        super();
    }

    /**
     * Creates an instance with no attachment.
     *
     * @see #AttachableBookmark(DeviceInfo, long, Uri, String, boolean)
     */
    public AttachableBookmark(DeviceInfo deviceInfo, long timestamp,
            boolean online) {
        super(deviceInfo, timestamp, online);
    }

    /**
     * Creates an instance with an attachment.
     *
     * @throws IllegalArgumentException if the attached uri or content type
     *         is null
     */
    public AttachableBookmark(DeviceInfo deviceInfo, long timestamp, Uri uri,
            String contentType, boolean online) {
        // Both checks run after the base state is set. A null uri or content type throws, so the
        // caller never gets a half-built instance.
        this(deviceInfo, timestamp, online);

        if (uri == null) {
            throw new IllegalArgumentException("uri should not be null");
        }
        mAttachmentUri = uri;
        if (contentType == null) {
            throw new IllegalArgumentException(
                    "content type should not be null");
        }
        mAttachmentType = contentType;
    }

    /**
     * Checks whether attached file exists.
     *
     * @return <tt>true</tt> if attached file exists, otherwise <tt>false</tt>
     */
    public boolean hasAttachment() {
        // Only the URI decides this. A bookmark built through the setters can report an attachment
        // while its type is still null.
        if (mAttachmentUri != null) {
            return true;
        }

        return false;
    }

    /**
     * Set the attachment {@link Uri}.
     *
     * @param uri the string representation of {@link Uri}
     */
    public void setAttachmentUri(String uri) {
        // BookmarkAttachmentLog passes the stored string straight through here when it rebuilds a
        // bookmark.
        mAttachmentUri = Uri.parse(uri);
    }

    /**
     * Gets URI of the attachment file.
     *
     * @return the URI of the attachment file
     */
    public Uri getAttachmentUri() {
        return mAttachmentUri;
    }

    /**
     * Gets the path of the attachment file.
     *
     * @return the path of the attachment file
     */
    public String getAttachmentPath() {
        // Returns null when there is no attachment, the same as getAttachmentUri.
        return (mAttachmentUri != null) ? mAttachmentUri.getPath() : null;
    }

    /**
     * Sets the MIME type of the attachment file.
     *
     * @param contentType the MIME type
     */
    public void setAttachmentType(String contentType) {
        mAttachmentType = contentType;
    }

    /**
     * Gets the MIME type of the attachment file.
     *
     * @return the MIME type of the attachment file
     */
    public String getAttachmentType() {
        return mAttachmentType;
    }
}
