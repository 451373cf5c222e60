/*
 * Holds a provider id and a user id as one Serializable pair; Gson maps the JSON keys providerId
 * and userId onto the two fields, and the setters replace either value.
 */
package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Connections implements Serializable {

    @SerializedName("providerId")
    private String mProvider;

    @SerializedName("userId")
    private String mUserId;

    public Connections(String providerId, String userId) {
        this.mProvider = providerId;
        this.mUserId = userId;
    }

    public String getProvider() {
        return mProvider;
    }

    public void setProvider(String providerId) {
        this.mProvider = providerId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

}
