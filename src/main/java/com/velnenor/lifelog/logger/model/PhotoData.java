/*
 * Activity data record that carries an array of Photo items, serialized by Gson under the key
 * items.
 */
package com.velnenor.lifelog.logger.model;

import com.google.gson.annotations.SerializedName;

/*
 * Model class for photo content data, to be written into detected activity.
 */
public class PhotoData extends ActivityData {

    /*
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("items")
    private Photo[] mPhotos;

    /**
     * Leaves mPhotos null, which getPhotos reports as an empty array.
     */
    protected PhotoData() {
        super();
    }

    public PhotoData(int id, String serverId, String userId,
            long startTime, long endTime, Photo[] photos) {
        super(id, serverId, userId, startTime, endTime);
        setPhotos(photos);
    }

    /**
     * Copies the array so later changes to the caller's array do not reach this object; null
     * leaves the field null. The copy is shallow, so the Photo objects are shared.
     */
    private void setPhotos(Photo[] photos) {
        if (photos != null) {
            mPhotos = photos.clone();
        }
    }

    /**
     * Returns a new copy on every call, or an empty array when no photos were set.
     */
    public Photo[] getPhotos() {
        if (mPhotos != null) {
            return mPhotos.clone();
        }
        return new Photo[0];
    }
}
