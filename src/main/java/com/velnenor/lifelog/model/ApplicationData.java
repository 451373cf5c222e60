package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

/**
 * ApplicationData is a wrapper for storing information about installed applications.
 */
public class ApplicationData extends ActivityData {

    private static final long serialVersionUID = 1L;

    @SerializedName("category")
    private String mCategory;

    @SerializedName("packageName")
    private String mPackageName;

    @SerializedName("applicationName")
    private String mApplicationName;

    @SerializedName("icon")
    private String mIconUri;

    /**The default minimum width in the timeline for an application data (20 minutes)*/
    private static final int MIN_WIDTH = 1200000;

    /**The default maximum width in the timeline for an application data (1 day)*/
    private static final int MAX_WIDTH = 86400000;

    private ActivityType mType;

    /**
     * Creates a new ApplicationData object.
     *
     * @param startTime is when the application interval started.
     * @param endTime is when the application interval ended.
     * @param category is the category of the application.
     * @param packageName the application package name.
     */
    public ApplicationData(int id, String serverId, String userId, long startTime, long endTime,
            String category, String packageName, String applicationName, String iconUri) {
        super(id, serverId, userId, startTime, endTime);
        mCategory = category;
        mPackageName = packageName;
        mApplicationName = applicationName;
        mIconUri = iconUri;
    }

    @Override
    public String getData(String key) {
        // Application keys are checked first. Any other key goes to ActivityData.getData, which
        // returns null for keys it also does not know.
        if (key.equalsIgnoreCase("package_name")) {
            return mPackageName;
        } else if (key.equalsIgnoreCase("app_name")) {
            return mApplicationName;
        } else if (key.equalsIgnoreCase("category")) {
            return mCategory;
        } else if (key.equalsIgnoreCase("icon_uri")) {
            return mIconUri;
        } else {
            return super.getData(key);
        }
    }

    /**
     * Returns the stored URI, or null.
     *
     * @return An String containing the URI.
     */
    public String getIconUri() {
        return mIconUri;
    }

    /**
     * Returns an application name.
     *
     * @return an application name e.g. "Twitter".
     */
    public String getAppName() {
        return mApplicationName;
    }

    /**
     * Used to get the package name of the application.
     *
     * @return the full package name of the application e.g. com.google.gmail.
     */
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public ActivityType getType() {
        // The type is derived once from mCategory and cached. mCategory is set only in the
        // constructor, so the cached value cannot go stale.
        if (mType == null) {
            mType = ActivityType.getActivityType(mCategory);
        }
        return mType;
    }


    /*
 * (non-Javadoc)
 *
 * @see com.velnenor.lifelog.model.ActivityData#getMinWidth()
 */
    @Override
    public int getMinWidth() {
        return MIN_WIDTH;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velnenor.lifelog.model.ActivityData#getMaxWidth()
     */
    @Override
    public int getMaxWidth() {
        return MAX_WIDTH;
    }

}
