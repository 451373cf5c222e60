package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A collection of UploadElement with a common definition.
 */
public interface UploadElements {

    /**
     * Get current number of elements.
     *
     * @return Number of elements.
     */
    int size();

    /**
     * Check if any elements has been added.
     *
     * @return True if no elements exists.
     */
    boolean isEmpty();

    /**
     * Add a new UploadElement to the collection.
     *
     * @param values The values to create the element from.
     */
    void add(ContentValues values);

    /**
     * Remove all elements from current collection.
     */
    void clear();

    /**
     * Get current definition for the collection.
     *
     * @return The element type definition.
     */
    ElementType getElementType();

    /**
     * Generate a JSON representation from all elements.
     *
     * @return An array of all current elements.
     * @throws JSONException If production of elements fails.
     */
    JSONArray toJSONArray() throws JSONException;
}
