/*
 * Describes a medal parsed from a JSON array: definition, rank, image, thresholds, colours, count
 * and availability. fromJson passes a TypeToken so that Gson builds a List of Medal objects rather
 * than generic maps. The constructor is private, so outside code gets instances through fromJson.
 */
package com.velnenor.lifelog.model.challenges;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.List;

public class Medal {
    @SerializedName("defId")
    private String mDefId;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("medalType")
    private String mMedalType;

    @SerializedName("image_uri")
    private String mImageUri;

    @SerializedName("medalAt")
    private int mMedalAt;

    @SerializedName("nextMedalAt")
    private int mNextMedalAt;

    @SerializedName("availableAtLvl")
    private int mAvailableAtLvl;

    @SerializedName("color")
    private String mColor;

    @SerializedName("secondaryColor")
    private String mSecondaryColor;

    @SerializedName("count")
    private int mCount;

    @SerializedName("available")
    private boolean mIsAvailable;

    private Medal() {

    }

    public String getTitle() {
        return mTitle;
    }

    public String getDefId() {
        return mDefId;
    }

    public String getImageUri() {
        return mImageUri;
    }

    /**
     * A null or empty medalType returns Rank.NONE, the empty string, so callers never get null.
     * Any other value is returned as the server sent it, without checking it against the Rank
     * constants.
     */
    public String getMedalRank() {
        return TextUtils.isEmpty(mMedalType) ? Rank.NONE : mMedalType;
    }

    public int getCount() {
        return mCount;
    }

    public int getMedalAt() {
        return mMedalAt;
    }

    public int getNextMedalAt() {
        return mNextMedalAt;
    }

    public String getColor() {
        return mColor;
    }

    public String getSecondaryColor() {
        return mSecondaryColor;
    }

    public boolean isAvailable() {
        return mIsAvailable;
    }

    public int getAvailableAtLvl() {
        return mAvailableAtLvl;
    }

    @Override
    public String toString() {
        // Debug text only; title, availableAtLvl and the available flag are left out.
        return "=== Medal ===\n"
                + "defId:" + mDefId + "\n"
                + "image_uri:" + mImageUri + "\n"
                + "medalType:" + mMedalType + "\n"
                + "medalAt:" + mMedalAt + "\n"
                + "nextMedalAt:" + mNextMedalAt + "\n"
                + "count:" + mCount + "\n"
                + "primaryColor:" + mColor + "\n"
                + "secondaryColor:" + mSecondaryColor;
    }

    /**
     * Gson returns null for null or empty input and throws JsonSyntaxException for malformed JSON.
     */
    public static List<Medal> fromJson(String jsonArrayString) {
        Gson gson = new Gson();
        Type t = new TypeToken<List<Medal>>() {
        }.getType();
        return gson.fromJson(jsonArrayString, t);
    }

    /**
     * Groups the known rank strings. SOURCE retention drops the annotation from the compiled
     * class, leaving the constants as plain Strings.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Rank {
        String NONE = "";
        String GOLD = "gold";
        String SILVER = "silver";
        String BRONZE = "bronze";
    }
}
