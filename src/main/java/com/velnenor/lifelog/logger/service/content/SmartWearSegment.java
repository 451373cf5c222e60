package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.SourceInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is to dump SmartWear contents into one object not
 * multiple (e.g.
 * SmartwearActivity object) objects. This will be easier to handle
 * and for maintainability.
 * Phone/SourceInfo is mandatory and contents such as metadata and
 * lifeBookmarks are optional.
 */
public class SmartWearSegment implements UploadSegment {
    /**
     * Same layout as PhoneSegments, except that the source info is supplied by the caller instead
     * of being the phone's own.
     */
    private SourceInfo mSourceInfo;
    private final UploadMetadata mMetadata;
    private UploadElements mLifeBookmarks;

    /**
     * Constructor of the uploads segment with given upload metadata.
     *
     * @param sourceInfo The source information.
     * @param metadata   The upload metadata.
     */
    public SmartWearSegment(SourceInfo sourceInfo, UploadMetadata metadata) {
        mLifeBookmarks = new LifeBookmarkElements();
        mSourceInfo = sourceInfo;
        mMetadata = metadata;
    }

    @Override
    public int size() {
        return mLifeBookmarks.size();
    }

    @Override
    public boolean isEmpty() {
        return mLifeBookmarks.isEmpty();
    }

    @Override
    public boolean isSupported(String mimeType) {
        // Requires a non-null mime type, because calling equals on null throws
        // NullPointerException.
        return mimeType.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark");
    }

    @Override
    public void add(ContentValues values) {
        String mimeType = values.getAsString("mimetype");
        // A switch on a null String throws NullPointerException, so the values must contain a
        // mimetype entry.
        switch (mimeType) {
            case "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark":
                mLifeBookmarks.add(values);
                break;

            default:
                break;
        }
    }

    @Override
    public void set(final UploadElements elements) throws JSONException {

        // An empty collection keeps the current bookmarks rather than wiping them.
        if (elements.isEmpty()) {
            return;
        }
        final ElementType type = elements.getElementType();
        switch (type) {
            case LIFE_BOOKMARK:
                // The previous collection is cleared, and the given one is then held by reference,
                // not copied.
                mLifeBookmarks.clear();
                mLifeBookmarks = elements;
                break;
            default:
                break;
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // lifeBookmarks is added only when non-empty. device and metaData are always written.
        final Map<String, Object> map = new HashMap<String, Object>();

        map.put(Parameter.DEVICE, mSourceInfo.toJSONObject());
        map.put(Parameter.METADATA, mMetadata.toJSONObject());

        if (!mLifeBookmarks.isEmpty()) {
            map.put(Parameter.LIFE_BOOKMARKS, mLifeBookmarks.toJSONArray());
        }

        return new JSONObject(map);
    }

    /**
     * These keys match PhoneSegments.Parameter, so both segment kinds serialize with the same
     * field names.
     */
    private static final class Parameter {

        public static final String LIFE_BOOKMARKS = "lifeBookmarks";

        public static final String DEVICE = "device";

        public static final String METADATA = "metaData";
    }
}
