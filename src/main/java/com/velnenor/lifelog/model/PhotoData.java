package com.velnenor.lifelog.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The ActivityData representing photos.
 */
public class PhotoData extends ActivityData {
    /**
     * serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Min window width of a photo data.
     */
    private static final int MIN_WIDTH = 20 * 60 * 1000;

    /**
     * Max window width of a photo data.
     */

    private static final int MAX_WIDTH = 24 * 60 * 60 * 1000;
    /**
     * The list of photos. The photos may intersect
     */
    @SerializedName("items")
    private Photo[] mPhotos;

    /**
     * Cached JSON presentation
     */
    private String mPhotosString;

    /**
     * Instantiates a new photos.
     *
     * @param id        the id
     * @param serverId  the server id of the activity
     * @param userId    the user id
     * @param startTime the start time
     * @param endTime the end time
     * @param photos  array of photos
     */
    public PhotoData(int id, String serverId, String userId,
            long startTime, long endTime, Photo[] photos) {
        super(id, serverId, userId, startTime, endTime);

        if (photos != null) {
            // Only the array is copied. Later changes to the caller's array don't reach this
            // object, but the Photo objects are shared. With null photos, mPhotos stays null.
            mPhotos = photos.clone();
        }
    }


    /**
     * Returns a JSON string representation of the Photo array.
     *
     * @return the photos
     */
    public String getPhotos() {

        // Serialized once and cached. Later edits to the shared Photo objects are not reflected. A
        // null mPhotos serializes to the string "null", which is also cached.
        if (mPhotosString == null) {
            mPhotosString = new GsonBuilder().create()
                    .toJson(mPhotos);
        }
        return mPhotosString;
    }

    /**
     * Get the number of photos
     *
     * @return the number of photos, 0 if there are none
     */
    public int getPhotoNum() {
        return mPhotos == null ? 0 : mPhotos.length;
    }
    /**{@inheritDoc}*/
    @Override
    public String getData(String column) {
        String data;
        // Column names match case-insensitively. A null column throws NullPointerException.
        if (column.equalsIgnoreCase("photos")){
            if (mPhotosString == null){
                mPhotosString = new GsonBuilder().create().toJson(mPhotos);
            }
            data = mPhotosString;
        } else {
            data = super.getData(column);
        }
        return data;
    }

    /**
     * Returns the duration in millis that should be grouped to a stack.
     *
     * @return The duration in millis that should be grouped to a stack.
     */
    @Override
    public int getMinWidth() {
        // 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes.
        return MIN_WIDTH;
    }

    /**
     * Returns the duration in millis for a fully grouped stack.
     *
     * @return The max duration in millis that a stack could have.
     */
    @Override
    public int getMaxWidth() {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and still fits in an int.
        return MAX_WIDTH;
    }

    @Override
    public ActivityType getType() {
        return ActivityType.PHOTO;
    }
    /**
     * Converts a string represented list of PhotoData to an actual PhotoData list.
     *
     * @param photoList the photo data list as a JSON string
     * @return the list
     */
    public static List<PhotoData> getPhotoStringAsList(String photoList) {
        Gson gson = new Gson();
        // The anonymous subclass keeps the generic List<PhotoData> type that erasure would
        // otherwise lose.
        Type type = new TypeToken<List<PhotoData>>() {
        }.getType();
        return gson.fromJson(photoList, type);
    }
}
