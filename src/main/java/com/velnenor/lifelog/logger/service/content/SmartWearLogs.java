/*
 * Collects smartwear log rows for one upload and turns them into a single JSON object. Rows arrive
 * through add as ContentValues and are routed by mimetype into one of six element groups: physical
 * activities, derived activities, steps, life bookmarks, locations and body metrics. A whole group
 * can instead be swapped out with set, keyed by the element type of the passed group. size and
 * isEmpty look across all six groups, and toJSONObject writes the device and metadata objects plus
 * one array for each group that holds rows.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object with different types of smartwear logs that could be uploaded.
 */
public class SmartWearLogs implements UploadSegment {

    /**
     * Both objects are kept as given and serialised later by toJSONObject, so neither may be null
     * by the time that is called.
     */
    public SmartWearLogs(SmartWearInfo deviceInfo, UploadMetadata metadata) {
        this.mDeviceInfo = deviceInfo;
        this.mMetadata = metadata;
    }

    @Override
    public int size() {
        // Sum of the row counts of the six groups; for example three activity rows and two
        // bookmark rows give 5.
        return this.mPhysicalActivities.size() + this.mDerivedActivities.size() +
                this.mSmartWearStepLogs.size() + this.mLifeBookmarks.size()
                + this.mLocations.size() + this.mBodyMetrics.size();
    }

    @Override
    public boolean isEmpty() {
        // True only when all six groups are empty; a single location row makes it false.
        return (this.mPhysicalActivities.isEmpty() && this.mDerivedActivities.isEmpty() &&
                this.mSmartWearStepLogs.isEmpty() && this.mLifeBookmarks.isEmpty() &&
                this.mLocations.isEmpty() && this.mBodyMetrics.isEmpty());
    }

    @Override
    public boolean isSupported(String mimetype) {
        // Accepts exactly the nine mimetypes that add routes, so a caller that checks here first
        // never has a row silently dropped by add.
        return mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.activity")
                || mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.step")
                || mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark")
                || mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.activity_v2")
                || mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.step_v2")
                || mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark_file")
                || mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.ael_activity")
                || mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.location")
                || mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.bodymetrics");
    }

    @Override
    public void add(ContentValues values) {
        // The mimetype column picks the group; original and v2 variants of activity, step and life
        // bookmark share one group, and rows of any other mimetype are not stored.
        String mimetype = values.getAsString("mimetype");
        if (mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.activity") ||
                mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.activity_v2")) {
            this.mPhysicalActivities.add(values);
        } else if (mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.ael_activity")) {
            // ael_activity is the only mimetype kept as a derived activity.
            this.mDerivedActivities.add(values);
        } else if (mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.step") ||
                mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.step_v2")) {
            this.mSmartWearStepLogs.add(values);
        } else if (mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark")
                || mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark_file")) {
            this.mLifeBookmarks.add(values);
        } else if (mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.location")) {
            this.mLocations.add(values);
        } else if (mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.bodymetrics")) {
            this.mBodyMetrics.add(values);
        }
    }

    @Override
    public void set(UploadElements elements) throws JSONException {
        // Clear and replace internal log.
        if (!elements.isEmpty()) {
            // An empty elements object changes nothing. Otherwise its element type picks the
            // group, the old group object is cleared, and the field then points at the passed
            // object itself, so later add calls write into that same instance.
            ElementType type = elements.getElementType();
            switch (type) {
            case SMARTWEAR_ACTIVITY:
                this.mPhysicalActivities.clear();
                this.mPhysicalActivities = elements;
                break;
            case SMARTWEAR_DERIVED_ACTIVITY:
                this.mDerivedActivities.clear();
                this.mDerivedActivities = elements;
                break;
            case SMARTWEAR_STEP:
                this.mSmartWearStepLogs.clear();
                this.mSmartWearStepLogs = elements;
                break;
            case LIFE_BOOKMARK:
                this.mLifeBookmarks.clear();
                this.mLifeBookmarks = elements;
                break;
            case LOCATION:
                this.mLocations.clear();
                this.mLocations = elements;
                break;
            case SMARTWEAR_BODY_METRICS:
                this.mBodyMetrics.clear();
                this.mBodyMetrics = elements;
                break;
            // Element types with no case here, such as STEP_COUNT or VIDEO, are ignored and every
            // group stays as it was.
            default:
                break;
            }
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // device and metaData are always written, while each group array is added only when that
        // group has rows; with just two step rows the object holds device, metaData and footsteps.
        Map<String, Object> contentMap = new HashMap<String, Object>();
        contentMap.put(Parameter.DEVICE, mDeviceInfo.toJSONObject());
        contentMap.put(Parameter.METADATA, mMetadata.toJSONObject());
        if (!this.mPhysicalActivities.isEmpty()) {
            contentMap.put(Parameter.PHYSICAL_ACTIVITIES, this.mPhysicalActivities.toJSONArray());
        }
        if (!this.mDerivedActivities.isEmpty()) {
            contentMap.put(Parameter.DERIVED_ACTIVITIES, this.mDerivedActivities.toJSONArray());
        }
        if (!this.mSmartWearStepLogs.isEmpty()) {
            contentMap.put(Parameter.FOOTSTEPS, this.mSmartWearStepLogs.toJSONArray());
        }
        if (!this.mLifeBookmarks.isEmpty()) {
            contentMap.put(Parameter.LIFE_BOOKMARKS, this.mLifeBookmarks.toJSONArray());
        }
        if (!this.mLocations.isEmpty()) {
            contentMap.put(Parameter.LOCATIONS, this.mLocations.toJSONArray());
        }
        if (!this.mBodyMetrics.isEmpty()) {
            contentMap.put(Parameter.BODY_METRICS, this.mBodyMetrics.toJSONArray());
        }
        return new JSONObject(contentMap);
    }

    private final UploadMetadata mMetadata;

    private SmartWearInfo mDeviceInfo;

    /**
     * Each group starts as an empty instance of its concrete element type, so add, size and
     * toJSONObject have a group to work on before set is ever called.
     */
    private UploadElements mPhysicalActivities = new SmartWearActivities();

    private UploadElements mDerivedActivities = new SmartWearDerivedActivities();

    private UploadElements mSmartWearStepLogs = new SmartWearStepLogs();

    private UploadElements mLifeBookmarks = new LifeBookmarkLogs();

    private UploadElements mLocations = new SwrLocations();

    private UploadElements mBodyMetrics = new BodyMetricsLogs();

    /**
     * Key names that toJSONObject gives each part of the upload object.
     */
    private static final class Parameter {
        public static final String DEVICE = "device";

        public static final String METADATA = "metaData";

        public static final String PHYSICAL_ACTIVITIES = "physicalActivities";

        public static final String DERIVED_ACTIVITIES = "derivedActivities";

        public static final String FOOTSTEPS = "footsteps";

        public static final String LIFE_BOOKMARKS = "lifeBookmarks";

        public static final String LOCATIONS = "locations";

        public static final String BODY_METRICS = "bodyMetrics";
    };
}
