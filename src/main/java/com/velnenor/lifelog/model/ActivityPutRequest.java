/*
 * Request body carrying a single activity type string, which Gson writes under the activityType
 * key.
 */
package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

public class ActivityPutRequest {
    @SerializedName("activityType")
    private String mActivityType;

    public ActivityPutRequest(String activityType) {
        mActivityType = activityType;
    }

    public String getActivityType() {
        return mActivityType;
    }
}
