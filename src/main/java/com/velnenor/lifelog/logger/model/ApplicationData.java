/*
 * Activity record for use of one application, adding its package, name, icon URI and category to
 * the base times and ids; the protected constructor lets Gson fill these fields from the JSON keys
 * shown.
 */
package com.velnenor.lifelog.logger.model;

import com.google.gson.annotations.SerializedName;

public class ApplicationData extends ActivityData {

    private static final long serialVersionUID = 1L;

    @SerializedName("packageName")
    private String mPackageName;
    @SerializedName("applicationName")
    private String mApplicationName;
    @SerializedName("icon")
    private String mIconUri;
    @SerializedName("category")
    private String mCategory;

    public ApplicationData(int id, String serverId, String userId, long startTime, long endTime,
                           String category, String packageName, String applicationName, String iconUri) {
        super(id, serverId, userId, startTime, endTime);
        mCategory = category;
        mPackageName = packageName;
        mApplicationName = applicationName;
        mIconUri = iconUri;
    }

    protected ApplicationData() {

    }

    public String getIconUri() {
        return mIconUri;
    }

    public String getAppName() {
        return mApplicationName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getCategory() {
        return mCategory;
    }
}
