package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An upload segment is the main slot used when transferring data to liflog servers.
 */
public interface UploadSegment {

    /**
     * The total count of all element that are part of this upload segment.
     *
     * @return The total count. Will never go below 0.
     */
    int size();

    /**
     * If all data containers, or elements are empty.
     *
     * @return true if the total count is 0.
     *
     * @see `#size()`.
     */
    boolean isEmpty();

    /**
     * Check if the segment has a matching data container for the provided mime type.
     *
     * @param mimeType Mime type of the data you would like to add.
     *
     * @return true if this segment supports this mime type.
     */
    boolean isSupported(String mimeType);

    /**
     * Add a new content element to this upload segment.
     *
     * @param values data values to add.
     */
    void add(ContentValues values);

    /**
     * Set elements to this segment.
     *
     * @param uploadElements upload elements to set with same data type.
     * @throws JSONException if setting values fails.
     */
    void set(UploadElements uploadElements) throws JSONException;

    /**
     * Generate JSON object from current contents of this segment.
     *
     * @return the total segment in JSON format.
     * @throws JSONException if conversion to JSON fails.
     */
    JSONObject toJSONObject() throws JSONException;

}
