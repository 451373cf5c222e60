/*
 * Builds the phone's upload segment: add keeps only life-bookmark rows and passes them to a
 * bookmark collection, or set swaps in a prepared collection. toJSONObject then joins the phone
 * source info, the metadata given at construction and, when any exist, the bookmarks into one
 * object under the keys in Parameter.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.SourceInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presents phone segments that might be used to upload to liflog server.
 */
public class PhoneSegments implements UploadSegment {
    private final UploadMetadata mUploadMetadata;
    private SourceInfo mSourceInfo;
    /**
     * Not final because set replaces it; size and isEmpty come only from this collection.
     */
    private UploadElements mLifeBookmarkElements;

    /**
     * Constructor of the uploads segment with given upload metadata.
     *
     * @param metadata The upload metadata.
     */
    public PhoneSegments(UploadMetadata metadata) {
        mLifeBookmarkElements = new LifeBookmarkElements();
        // Created here for the phone rather than passed in; getSourceInfo returns this same
        // instance.
        mSourceInfo = SourceInfo.newPhoneSourceInfo();
        mUploadMetadata = metadata;
    }

    @Override
    public int size() {
        return mLifeBookmarkElements.size();
    }

    @Override
    public boolean isEmpty() {
        return mLifeBookmarkElements.isEmpty();
    }

    @Override
    public boolean isSupported(String mimeType) {
        return ("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark"
                .equals(mimeType));
    }

    @Override
    public void add(ContentValues values) {
        String mimeType = values.getAsString("mimetype");
        if (isSupported(mimeType)) {
            mLifeBookmarkElements.add(values);
        }
    }

    @Override
    public void set(final UploadElements elements) throws JSONException {

        // An empty collection is ignored, so set never swaps the current bookmarks for an empty
        // set.
        if (elements.isEmpty()) {
            return;
        }
        ElementType type = elements.getElementType();
        switch (type) {
            case LIFE_BOOKMARK:
                // Clearing before the swap also empties the old object for anyone else holding it.
                mLifeBookmarkElements.clear();
                mLifeBookmarkElements = elements;
                break;
            // Other element types have no slot in this segment and are dropped.
            default:
                break;
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        final Map<String, Object> map = new HashMap<String, Object>();

        map.put(Parameter.DEVICE, mSourceInfo.toJSONObject());
        map.put(Parameter.METADATA, mUploadMetadata.toJSONObject());

        // The bookmarks key is left out rather than sent as an empty array, while device and
        // metaData are always written.
        if (!mLifeBookmarkElements.isEmpty()) {
            map.put(Parameter.LIFE_BOOKMARKS, mLifeBookmarkElements.toJSONArray());
        }
        return new JSONObject(map);
    }

    /**
     * @return source information of this upload segment.
     * @see `SourceInfo` #newPhoneSourceInfo()
     */
    public SourceInfo getSourceInfo() {
        return mSourceInfo;
    }

    /**
     * Static parameter list that represents this upload segment.
     */
    public static final class Parameter {

        private Parameter() {}

        public static final String LIFE_BOOKMARKS = "lifeBookmarks";

        public static final String DEVICE = "device";

        public static final String METADATA = "metaData";
    }
}
