/*
 * Gathers the log content for one upload and turns it into a JSON array. Sessions and their device
 * info come in through addSessionAndSourceInfo. Phone log rows come in through add, but only when
 * the phone-info constructor has built a PhoneLogs segment. toUploadContent joins each session
 * with its device object and the one shared MetadataLogs, strips some fields, appends the phone
 * segment and any stored bookmarks, then clears those bookmarks.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;
import android.content.Context;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.connecteddevices.bookmark.Bookmark;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for the ael-log content to be uploaded.
 */
public class Logs implements UploadContent {

    private final Context mContext;
    private final MetadataLogs mMetadata;
    private final List<UploadDataItem> mUploadDataItemList = new ArrayList<UploadDataItem>();
    /**
     * Holds one uuid per session, added only after both JSON strings parse, so its order matches
     * mUploadDataItemList.
     */
    private final List<String> mUuids = new ArrayList<String>();
    /**
     * The phone's own log rows (older upload path, DataUploader); null when built without phone info.
     */
    private PhoneLogs mPhoneLogs;

    private static class UploadDataItem {
        private final JSONObject mSession;
        private final JSONObject mSourceInfo;

        private UploadDataItem(final JSONObject aSession, final JSONObject aSourceInfo) {
            mSession = aSession;
            mSourceInfo = aSourceInfo;
        }
    }

    private static class Parameter {
        private static final String METADATA = "metaData";
        private static final String DEVICE = "device";
    }

    public Logs(final Context context, final MetadataLogs metaLog) {
        mContext = context;
        mMetadata = metaLog;
    }

    public Logs(final Context context) {
        this(context, new MetadataLogs());
    }

    /**
     * Content of upload cache rows of the phone, sent as one segment with the given phone info.
     */
    public Logs(final PhoneInfo phoneInfo, final Context context) {
        this(context);
        // The phone segment gets its own UploadMetadata, copied from the new MetadataLogs, so it
        // has the same id, timestamp and a retry count of 0. A later increaseRetryCount on
        // mMetadata does not reach this copy.
        UploadMetadata metadata = new UploadMetadata();
        metadata.setUuid(mMetadata.getUuid());
        metadata.setTimestamp(mMetadata.getTimestamp());
        metadata.setRetryCount(mMetadata.getRetryCount());
        mPhoneLogs = new PhoneLogs(phoneInfo, metadata);
    }

    public boolean isEmpty()
    {
        // Empty only when no session was added and the phone segment is absent or holds no rows.
        return mUploadDataItemList.isEmpty() && (mPhoneLogs == null || mPhoneLogs.isEmpty());
    }

    /**
     * Adds an upload cache row of a kind the phone segment holds; others are ignored.
     */
    @Override
    public void add(final ContentValues values) {
        // Without a phone segment, every row is dropped.
        if (mPhoneLogs != null && mPhoneLogs.isSupported(values.getAsString("mimetype"))) {
            mPhoneLogs.add(values);
        }
    }

    /**
     * The number of sessions and phone log rows held.
     */
    @Override
    public int size() {
        // Bookmarks added by toUploadContent are not counted.
        return mUploadDataItemList.size() + (mPhoneLogs == null ? 0 : mPhoneLogs.size());
    }

    public void addSessionAndSourceInfo(final String session, final String sourceInfo,
            final String uuid) {

        // If either string is not valid JSON, the pair is logged and dropped, and no uuid is
        // recorded.
        try {
            final JSONObject sessionObject = new JSONObject(session);
            final JSONObject sourceObject = new JSONObject(sourceInfo);
            mUploadDataItemList.add(new UploadDataItem(sessionObject, sourceObject));
            mUuids.add(uuid);
        } catch (final JSONException je) {
            Logger.d(LogcatCategory.DEFAULT, "Failed to create json from session", je);
        }
    }

    public JSONArray toUploadContent() {
        final JSONArray jsonArray = new JSONArray();
        try {
            for (final UploadDataItem uploadDataItem : mUploadDataItemList) {
                // The device object and metadata are written into the stored session itself.
                // Because removeUnsupportedContent runs afterwards, it also strips connected_type
                // from the device object just attached, and that change lands in mSourceInfo too.
                uploadDataItem.mSession.put(Parameter.DEVICE, uploadDataItem.mSourceInfo);
                uploadDataItem.mSession.put(Parameter.METADATA, mMetadata.toJSONObject());
                removeUnsupportedContent(uploadDataItem.mSession);
                jsonArray.put(uploadDataItem.mSession);
            }
            if (mPhoneLogs != null && !mPhoneLogs.isEmpty()) {
                jsonArray.put(mPhoneLogs.toJSONObject());
            }
            // Bookmarks are cleared only after every session and bookmark has been added. A
            // JSONException skips the clear, which leaves the bookmarks for the next call, and the
            // array built so far is returned.
            final Set<String> bookmarkJsons = Bookmark.getBookmarks(mContext);

            for (String bookmarkJson : bookmarkJsons) {
                final JSONObject jsonObject = new JSONObject(bookmarkJson);
                jsonArray.put(jsonObject);
            }
            Bookmark.clearBookmarks(mContext);
        } catch (final JSONException e) {
            Logger.d(e.getMessage());
        }
        return jsonArray;
    }

    /**
     * Removes unsupported data, e.g. distance, from the session.
     *
     * @param session The session data to remove the unsupported items from
     */
    private void removeUnsupportedContent(final JSONObject session) {
        // Missing arrays and entries that are not objects are skipped, so sessions without these
        // keys pass through unchanged.
        final JSONArray physicalActivityArray = session.optJSONArray("physicalActivities");
        if (physicalActivityArray != null) {
            for (int i = 0; i < physicalActivityArray.length(); i++) {
                final JSONObject physicalActivity = physicalActivityArray.optJSONObject(i);
                if (physicalActivity != null) {
                    physicalActivity.remove("distance");
                    physicalActivity.remove("speed");
                }
            }
        }
        session.remove("softwareFootsteps");
        session.remove("rawLocations");
        final JSONArray locations = session.optJSONArray("locations");
        if (locations != null) {
            for (int i = 0; i < locations.length(); i++) {
                final JSONObject location = locations.optJSONObject(i);
                if (location != null) {
                    location.remove("elapsedRealtimeNanos");
                }
            }
        }
        final JSONObject sourceInfo = session.optJSONObject("device");
        if (sourceInfo != null) {
            sourceInfo.remove("connected_type");
        }
    }

    /**
     * Copy of the uuids that have been added.
     *
     * @return UUIDs as strings.
     */
    public List<String> getUuids() {
        // A new list is returned, so callers can change it without touching mUuids.
        final List<String> list = new ArrayList<String>();
        list.addAll(mUuids);
        return list;
    }

    public MetadataLogs getMetadata() {
        return mMetadata;
    }

    public int getSize() {
        int size = 0;
        // Counts top-level keys, not bytes, and leaves out phone rows. For example, a session with
        // activities, locations and device counts 3, and after toUploadContent adds metaData it
        // counts 4.
        for (final UploadDataItem uploadDataItem : mUploadDataItemList) {
            size += uploadDataItem.mSession.length();
        }
        return size;
    }
}
