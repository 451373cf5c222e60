/*
 * Gathers one upload segment of phone logs. Incoming content rows are routed by mimetype into
 * eight per-kind containers. Whole containers can be swapped in by element type through set.
 * toJSONObject merges the phone description, the upload metadata and each non-empty container into
 * one JSON object. The containers start empty and are the state shared by add, set, size, isEmpty
 * and the serializer.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The container which aggregates the container of each logs.
 *
 */
public class PhoneLogs implements UploadSegment {

    /**
     * These container fields are not final because set may replace each one with a container
     * passed in by the caller.
     */
    private UploadElements mLocations = new Locations();

    private UploadElements mPhysicalActivities = new PhysicalActivities();

    private UploadElements mApplications = new ApplicationLogs();

    private UploadElements mMusicLogs = new MusicLogs();

    private UploadElements mPhotoLogs = new PhotoLogs();

    private UploadElements mVideoLogs = new VideoLogs();

    private UploadElements mStepLogs = new StepLogs();

    private UploadElements mLifeBookmarks = new LifeBookmarkLogs();

    private PhoneInfo mPhoneInfo;

    private final UploadMetadata mMetadata;

    /**
     * toJSONObject dereferences both arguments, so both must be non-null before the segment is
     * serialized.
     */
    public PhoneLogs(final PhoneInfo phoneInfo, final UploadMetadata metadata) {
        mPhoneInfo = phoneInfo;
        mMetadata = metadata;
    }

    @Override
    public int size() {
        // Sums the entry counts of all eight containers. For example, 3 locations plus 2 step logs
        // and nothing else gives 5. The phone info and metadata are not counted.
        return mLocations.size() + mPhysicalActivities.size() + mApplications.size()
                + mMusicLogs.size() + mPhotoLogs.size() + mVideoLogs.size() + mStepLogs.size()
                + mLifeBookmarks.size();
    }

    @Override
    public boolean isEmpty() {
        // True only when every container is empty; the phone info and metadata play no part.
        return mLocations.isEmpty() && mPhysicalActivities.isEmpty() && mApplications.isEmpty()
                && mMusicLogs.isEmpty() && mPhotoLogs.isEmpty() && mVideoLogs.isEmpty()
                && mStepLogs.isEmpty() && mLifeBookmarks.isEmpty();
    }

    @Override
    public boolean isSupported(final String mimetype) {
        // Lists the same eight mimetypes that add routes, so a caller can check a row before
        // passing it in.
        return "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.location".equals(mimetype) ||
                "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.physical".equals(mimetype) ||
                "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.application".equals(mimetype) ||
                "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.application.extension.music"
                        .equals(mimetype) ||
                "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.photo".equals(mimetype) ||
                "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.video".equals(mimetype) ||
                "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.step".equals(mimetype) ||
                "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark"
                        .equals(mimetype);
    }

    @Override
    public void add(final ContentValues values) {
        // Each mimetype goes to exactly one container. A row whose mimetype matches none of them,
        // or that has no mimetype, is ignored.
        String mimetype = values.getAsString("mimetype");
        if ("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.location".equals(mimetype)) {
            mLocations.add(values);
        } else if ("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.physical".equals(mimetype)) {
            mPhysicalActivities.add(values);
        } else if ("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.application".equals(mimetype)) {
            mApplications.add(values);
        } else if ("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.application.extension.music"
                .equals(mimetype)) {
            mMusicLogs.add(values);
        } else if ("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.photo".equals(mimetype)) {
            mPhotoLogs.add(values);
        } else if ("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.video".equals(mimetype)) {
            mVideoLogs.add(values);
        } else if ("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.step".equals(mimetype)) {
            mStepLogs.add(values);
        } else if ("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark"
                .equals(mimetype)) {
            mLifeBookmarks.add(values);
        }
    }

    @Override
    public void set(final UploadElements elements) throws JSONException {
        // An empty incoming container is ignored, so it never replaces a container that already
        // holds entries.
        if (!elements.isEmpty()) {
            ElementType type = elements.getElementType();
            switch (type) {
                case LOCATION:
                    // The old container is told to clear before the field points at the new one,
                    // so its entries are dropped rather than merged with the incoming ones.
                    mLocations.clear();
                    mLocations = elements;
                    break;
                case PHYSICAL_ACTIVITIES:
                    mPhysicalActivities.clear();
                    mPhysicalActivities = elements;
                    break;
                case APPLICATION:
                    mApplications.clear();
                    mApplications = elements;
                    break;
                case MUSIC:
                    mMusicLogs.clear();
                    mMusicLogs = elements;
                    break;
                case PHOTO:
                    mPhotoLogs.clear();
                    mPhotoLogs = elements;
                    break;
                case VIDEO:
                    mVideoLogs.clear();
                    mVideoLogs = elements;
                    break;
                case STEP_COUNT:
                    mStepLogs.clear();
                    mStepLogs = elements;
                    break;
                case LIFE_BOOKMARK:
                    mLifeBookmarks.clear();
                    mLifeBookmarks = elements;
                    break;
                // Element types with no container here, such as the smart wear and body metrics
                // types, are accepted and ignored.
                default:
                    break;
            }
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // The device and metaData keys are always present. Each container adds its key, such as
        // locations, only when it has entries, so an empty category is left out rather than sent
        // as an empty array.
        Map<String, Object> contentMap = new HashMap<String, Object>();
        contentMap.put(Parameter.DEVICE, mPhoneInfo.toJSONObject());
        contentMap.put(Parameter.METADATA, mMetadata.toJSONObject());

        if (!mLocations.isEmpty()) {
            contentMap.put(Parameter.LOCATIONS, mLocations.toJSONArray());
        }
        if (!mPhysicalActivities.isEmpty()) {
            contentMap.put(Parameter.PHYSICAL_ACTIVITIES, mPhysicalActivities.toJSONArray());
        }
        if (!mApplications.isEmpty()) {
            contentMap.put(Parameter.APPLICATIONS, mApplications.toJSONArray());
        }
        if (!mMusicLogs.isEmpty()) {
            contentMap.put(Parameter.MUSIC, mMusicLogs.toJSONArray());
        }
        if (!mPhotoLogs.isEmpty()) {
            contentMap.put(Parameter.PHOTOS, mPhotoLogs.toJSONArray());
        }
        if (!mVideoLogs.isEmpty()) {
            contentMap.put(Parameter.VIDEOS, mVideoLogs.toJSONArray());
        }
        if (!mStepLogs.isEmpty()) {
            contentMap.put(Parameter.FOOTSTEPS, mStepLogs.toJSONArray());
        }
        if (!mLifeBookmarks.isEmpty()) {
            contentMap.put(Parameter.LIFE_BOOKMARKS, mLifeBookmarks.toJSONArray());
        }
        // Built from a HashMap, so the order of keys in the resulting object is not fixed.
        return new JSONObject(contentMap);
    }

    /**
     * Key names of the segment's JSON object, made public so other classes can refer to them.
     */
    public static final class Parameter {

        private Parameter() {
        }

        public static final String DEVICE = "device";
        public static final String METADATA = "metaData";
        public static final String LOCATIONS = "locations";
        public static final String PHYSICAL_ACTIVITIES = "physicalActivities";
        public static final String APPLICATIONS = "applications";
        public static final String MUSIC = "music";
        public static final String PHOTOS = "photos";
        public static final String VIDEOS = "videos";
        public static final String FOOTSTEPS = "footsteps";
        public static final String LIFE_BOOKMARKS = "lifeBookmarks";
    }
}
