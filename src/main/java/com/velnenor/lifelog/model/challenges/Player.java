/*
 * Holds the player's game profile (id, level, points and next-level threshold) and parses it from
 * the server's JSON. parsePlayer skips empty input and lets Gson map the keys. On malformed JSON
 * it reports the exception to analytics and returns null. Equality depends only on the id.
 */
package com.velnenor.lifelog.model.challenges;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;

import java.util.Objects;

public class Player {
    @SerializedName("pid")
    private String mId;

    @SerializedName("level")
    private int mLevel;

    @SerializedName("points")
    private int mPoints;

    @SerializedName("nextLevelAt")
    private int mNextLevelAt;

    /**
     * Two players are equal when their ids match, even if their level or points differ.
     * Objects.equals treats two null ids as equal, and hashCode hashes the same id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Player player = (Player) obj;
        return Objects.equals(mId, player.mId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId);
    }

    public String getId(){
        return mId;
    }

    /**
     * Changing the id changes equals and hashCode, so a Player held in a hash-based collection
     * must not have its id changed.
     */
    public void setId(String id) {
        mId = id;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int points) {
        mPoints = points;
    }

    public int getNextLevelAt() {
        return mNextLevelAt;
    }

    public void setNextLevelAt(int level) {
        mNextLevelAt = level;
    }

    /**
     * Method for parsing the Player object from the JSON string response from the server.
     *
     * @param context the context
     * @param data    data in string format containing player related information
     * @return Player object, or null if the server response is empty or could not be parsed
     */
    public static Player parsePlayer(Context context, String data) {
        Player player = null;

        // Null or empty data skips Gson and returns null without reporting anything.
        if (!TextUtils.isEmpty(data)) {
            try {
                Gson gson = new Gson();
                // JSON that is valid but lacks these keys still yields a Player, with a null id
                // and zero for the numbers.
                player = gson.fromJson(data, Player.class);
            } catch (JsonSyntaxException e) {
                // Non-live builds also send the raw payload to analytics logging. Every build
                // reports the exception and logs the data as an error, and the method then returns
                // null.
                if (Config.RELEASE_TYPE != ReleaseType.LIVE) {
                    Logger.toAnalytics(data);
                }
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(EventFactory.createExceptionEvent(e))
                        .reportEvents();
                Logger.e(data);
            }
        }

        return player;
    }
}
