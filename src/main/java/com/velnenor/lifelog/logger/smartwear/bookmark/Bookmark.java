package com.velnenor.lifelog.logger.smartwear.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores Bookmark from Smart wear device , if any.
 */
public class Bookmark {
    /**
     * Bookmark shared preferences FileName .
     */
    public static final String BOOKMARKS_PREFS_FILE_NAME = "bookmarks";
    private static final String BOOKMARKS_KEY_NAME = "bookmarks_set";
    private final long mTimestamp;
    private final String mDeviceName;
    private final String mDeviceID;
    private final int mTimeZoneOffset;

    /**
     * BookMark Constructor.
     * @param deviceID :Device ID Bookmark is received from.
     * @param timestamp :TimeStamp Bookmark is received at.
     * @param deviceName :Device Name of the device Bookmark is received from.
     */
    public Bookmark(String deviceID, long timestamp, String deviceName) {
        mTimestamp = timestamp;
        mDeviceName = deviceName;
        mDeviceID = deviceID;
        // The offset is taken at the bookmark's own instant, so daylight saving at that moment
        // applies. It is also used to format the upload time.
        mTimeZoneOffset = TimeZone.getDefault().getOffset(mTimestamp);
    }

    /**
     * Returns the bookmarks saved in SharedPreferences.
     * @param context : Context
     * @return Empty set in case no Bookmark is found.
     * Returns an unmodifiable set which contains the Bookmarks
     * saved in preferences.
     */
    @NonNull
    public static Set<String> getBookmarks(Context context) {
        // Callers must not modify the returned set, because SharedPreferences may return its
        // internal instance.
        SharedPreferences bookmarksPrefs = context.getSharedPreferences(BOOKMARKS_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return bookmarksPrefs.getStringSet(BOOKMARKS_KEY_NAME, new HashSet<String>());
    }

    /**
     * Clear AvailableBookmarks from SharedPreferences .
     * @param context : Context
     */
    public static void clearBookmarks(Context context) {
        SharedPreferences bookmarksPrefs = context.getSharedPreferences(BOOKMARKS_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Clears the whole "bookmarks" file, not just the bookmark key. apply writes to disk
        // asynchronously.
        bookmarksPrefs.edit().clear().apply();
    }

    /**
     * Save Bookmarks in preferences.
     * @param context : Context
     * @param bookmarks : Bookmarks in Json format to be saved.
     */
    public static void saveBookmarks(Context context, Set<String> bookmarks) {
        SharedPreferences bookmarksPrefs = context.getSharedPreferences(BOOKMARKS_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Stores the set as given, so callers should pass a fresh set rather than one obtained
        // from getBookmarks. The write is asynchronous.
        bookmarksPrefs.edit().putStringSet(BOOKMARKS_KEY_NAME, bookmarks).apply();
    }

    /**
     * Returns the json format of Bookmark structure.
     * @return a JSON object with a "device" object (id, name, type),
     *     a "metaData" object (id, retries, firstUpload) and
     *     a "lifeBookmarks" object (time, comment).
     * @throws JSONException : throws JsonException
     */
    public String toJSONString() throws JSONException {
        Map<String, Object> contentMap = new HashMap<>();
        JSONObject device = new JSONObject();
        // putOpt leaves out a key whose value is null, so a missing device id or name is omitted
        // rather than written as null.
        device.putOpt(Parameter.ID, mDeviceID);
        device.putOpt(Parameter.NAME, mDeviceName);
        device.putOpt(Parameter.TYPE, SourceInfo.Type.SMART_BAND.getName());
        JSONObject metaData = new JSONObject();
        // A new random id is made on every call, so two serialisations of the same bookmark carry
        // different upload ids.
        metaData.putOpt(Parameter.UPLOAD_ID, UUID.randomUUID());
        metaData.putOpt(Parameter.UPLOAD_RETRIES, 0);
        metaData.putOpt(Parameter.UPLOAD_TIMESTAMP,
                TimestampFormatter.toIso8601(System.currentTimeMillis(), mTimeZoneOffset));
        JSONObject lifeBookmark = new JSONObject();
        lifeBookmark.put(Parameter.TIME, TimestampFormatter.toIso8601(mTimestamp, mTimeZoneOffset));
        lifeBookmark.put(Parameter.COMMENT, "");
        contentMap.put(Parameter.DEVICE, device);
        contentMap.put(Parameter.METADATA, metaData);
        contentMap.put(Parameter.LIFE_BOOKMARK, lifeBookmark);
        JSONObject jsonObject = new JSONObject(contentMap);
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "DeviceName : " + mDeviceName
                + " id : " + mDeviceID
                + " timestamp : " + TimestampFormatter.toIso8601(mTimestamp, mTimeZoneOffset);
    }

    /**
     * "id" appears as both ID and UPLOAD_ID. There is no clash, because they go into different
     * nested objects ("device" and "metaData").
     */
    private static class Parameter {
        private static final String DEVICE = "device";
        private static final String ID = "id";
        private static final String NAME = "name";
        private static final String TYPE = "type";
        private static final String METADATA = "metaData";
        private static final String UPLOAD_ID = "id";
        private static final String UPLOAD_RETRIES = "retries";
        private static final String UPLOAD_TIMESTAMP = "firstUpload";
        private static final String LIFE_BOOKMARK = "lifeBookmarks";
        private static final String TIME = "time";
        private static final String COMMENT = "comment";
    }
}
