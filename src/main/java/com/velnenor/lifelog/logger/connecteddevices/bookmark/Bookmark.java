/*
 * Builds one smart-band bookmark from a device id, a moment in milliseconds and a device name, and
 * turns it into a JSON string made of three nested objects. Static helpers read, replace and wipe
 * a set of such JSON strings, kept under one key in a private preferences file. The instance
 * methods and the static helpers share nothing but the file and key names. Each save writes the
 * whole set it is given.
 */
package com.velnenor.lifelog.logger.connecteddevices.bookmark;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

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

/** Holder of the Bookmark. Takes input data {@link #mDeviceID},{@link #mTimestamp} and
 * {@link #mDeviceName}.
 */
public class Bookmark {

    /** Holder class for bookmark json object parameters.*/
    private static class Parameter {
        /**
         * ID and UPLOAD_ID both map to "id". They never clash, because ID goes into the device
         * object and UPLOAD_ID into the metadata object.
         */
        private static final String ID = "id";
        private static final String TYPE = "type";
        private static final String NAME = "name";
        private static final String DEVICE = "device";
        private static final String UPLOAD_ID = "id";
        private static final String UPLOAD_RETRIES = "retries";
        private static final String METADATA = "metaData";
        private static final String UPLOAD_TIMESTAMP = "firstUpload";
        private static final String TIME = "time";
        private static final String COMMENT = "comment";
        private static final String LIFE_BOOKMARK = "lifeBookmarks";

    }

    private static final String BOOKMARKS_PREFS_FILE_NAME = "bookmarks";
    private static final String BOOKMARKS_KEY_NAME = "bookmarks_set";

    private final long mTimestamp;
    private final String mDeviceName;
    private final String mDeviceID;
    /**
     * UTC offset, daylight saving included, that the default time zone had at the bookmark's
     * moment. It is fixed at construction and used for every timestamp this object formats, the
     * upload time included.
     */
    private final int mTimeZoneOffset;

    /** Create new Bookmark object.
     * @param deviceID Device ID.
     * @param timestamp Timestamp in millis.
     * @param deviceName Human readable name.*/
    public Bookmark(String deviceID, long timestamp, String deviceName) {
        mTimestamp = timestamp;
        mDeviceName = deviceName;
        mDeviceID = deviceID;
        mTimeZoneOffset = TimeZone.getDefault().getOffset(mTimestamp);
    }

    /** Get bookmarks from shared preferences.
     * @return Set with bookmarks as json strings.*/
    public static Set<String> getBookmarks(Context context) {
        SharedPreferences bookmarksPrefs =
                context.getSharedPreferences(BOOKMARKS_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Falls back to a new empty set when nothing has been saved yet, so a missing key yields
        // an empty set rather than null.
        return bookmarksPrefs.getStringSet(BOOKMARKS_KEY_NAME, new HashSet<>());
    }

    /**Delete the bookmarks from shared preferences.*/
    public static void clearBookmarks(Context context) {
        SharedPreferences bookmarksPrefs =
                context.getSharedPreferences(BOOKMARKS_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Wipes every key in the bookmarks file, not only the set key, and writes asynchronously.
        bookmarksPrefs.edit().clear().apply();
    }

    /**To save the bookmark into the shared preference.*/
    @SuppressLint("ApplySharedPref")
    public static void saveBookmarks(Context context, Set<String> bookmarks) {
        SharedPreferences bookmarksPrefs =
                context.getSharedPreferences(BOOKMARKS_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // commit writes before returning, unlike apply in clearBookmarks; the lint suppression
        // silences the warning about that synchronous write. The given set replaces any stored
        // one.
        bookmarksPrefs.edit().putStringSet(BOOKMARKS_KEY_NAME, bookmarks).commit();
    }

    /**Creates a Json object for bookmark and generates the string of it.*/
    public String toJSONString() throws JSONException {
        Map<String, Object> contentMap = new HashMap<>();
        JSONObject device = new JSONObject();
        // putOpt skips a null value, so a null device id or name leaves that key out of the device
        // object instead of failing.
        device.putOpt(Parameter.ID, mDeviceID);
        device.putOpt(Parameter.NAME, mDeviceName);
        device.putOpt(Parameter.TYPE, SourceInfo.Type.SMART_BAND.getName());
        JSONObject metaData = new JSONObject();
        // A fresh random UUID on each call, so two calls on the same bookmark give different
        // strings.
        metaData.putOpt(Parameter.UPLOAD_ID, UUID.randomUUID());
        metaData.putOpt(Parameter.UPLOAD_RETRIES, 0);
        // The upload time is the current clock, but it is formatted with the offset of the
        // bookmark's moment rather than the offset in force now.
        metaData.putOpt(Parameter.UPLOAD_TIMESTAMP,
            TimestampFormatter.toIso8601(System.currentTimeMillis(), mTimeZoneOffset));
        JSONObject lifeBookmark = new JSONObject();
        lifeBookmark.put(Parameter.TIME, TimestampFormatter.toIso8601(mTimestamp, mTimeZoneOffset));
        lifeBookmark.put(Parameter.COMMENT, "");
        // The result holds "device" (id, name, type), "metaData" (id, retries 0, firstUpload) and
        // "lifeBookmarks" (time, empty comment). The HashMap fixes no order for these keys.
        contentMap.put(Parameter.DEVICE, device);
        contentMap.put(Parameter.METADATA, metaData);
        contentMap.put(Parameter.LIFE_BOOKMARK, lifeBookmark);
        JSONObject jsonObject = new JSONObject(contentMap);
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "DeviceName : " + mDeviceName + " id : " + mDeviceID + " timestamp : " +
               TimestampFormatter.toIso8601(mTimestamp, mTimeZoneOffset);
    }
}
