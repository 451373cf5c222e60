/*
 * Holds the upload id, first-upload timestamp and retry count that Logs puts into each session as
 * metaData. The no-argument constructor creates a random UUID, the current time in ISO 8601 and
 * zero retries, while the other constructor restores saved values. Only the retry count changes
 * afterwards, and toJSONObject reads the current values on each call.
 */
package com.velnenor.lifelog.logger.service.content;

import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for the metadata for the log content to be uploaded.
 */
public class MetadataLogs {

    private final String mUuid;
    private final String mTimestamp;
    private int mRetryCount = 0;

    private static class Parameter {
        private static final String UPLOAD_ID = "id";
        private static final String UPLOAD_TIMESTAMP = "firstUpload";
        private static final String UPLOAD_RETRIES = "retries";
    }

    public MetadataLogs() {
        this(UUID.randomUUID().toString(), TimestampFormatter.toIso8601(System.currentTimeMillis()),
                0);
    }

    public MetadataLogs(final String uploadId, final String uploadTimestamp,
            final int uploadRetryCount) {
        mUuid = uploadId;
        mTimestamp = uploadTimestamp;
        mRetryCount = uploadRetryCount;
    }

    /**
     * @return true if both the upload id and the upload timestamp are set.
     */
    public boolean isValid() {
        // TextUtils.isEmpty treats null and "" the same, so metadata restored from a missing id or
        // timestamp is invalid.
        return !TextUtils.isEmpty(mUuid) && !TextUtils.isEmpty(mTimestamp);
    }

    public String getUuid() {
        return mUuid;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    /**
     * Returns the new count, so a count of 2 becomes 3 and 3 is returned.
     */
    public int increaseRetryCount() {
        mRetryCount++;
        return mRetryCount;
    }

    public JSONObject toJSONObject() throws JSONException {
        final JSONObject metaData = new JSONObject();
        // putOpt leaves out a null id or timestamp instead of throwing.
        metaData.putOpt(Parameter.UPLOAD_ID, mUuid);
        metaData.putOpt(Parameter.UPLOAD_TIMESTAMP, mTimestamp);
        metaData.putOpt(Parameter.UPLOAD_RETRIES, mRetryCount);
        return metaData;
    }
}
