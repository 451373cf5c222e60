/*
 * A weight goal sent or read as JSON through Gson. The constructor fills message, source and
 * source type from WeightConstants, so callers supply only the goal. Setters exist only for goal
 * and message, so the source fields keep their constructor values unless Gson overwrites them
 * during deserialization.
 */
package com.velnenor.lifelog.model.weight;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Weight goal data structure.
 */
public class WeightGoal {

    // CHECKSTYLE.OFF: MissingJavadocMethod

    @SerializedName("goal")
    @Expose
    private float mGoal;

    @SerializedName("source")
    @Expose
    private String mSource;

    @SerializedName("source_type")
    @Expose
    private String mSourceType;

    @SerializedName("message")
    @Expose
    private String mMessage;

    /**
     * Weight goal constructor.
     */
    public WeightGoal(float goal) {
        mGoal = goal;
        mMessage = WeightConstants.WEIGHT_GOAL_DEFAULT_MESSAGE;
        mSource = WeightConstants.WEIGHT_SOURCE;
        mSourceType = WeightConstants.WEIGHT_SOURCE_TYPE;
    }

    public float getGoal() {
        return mGoal;
    }

    public void setGoal(float goal) {
        mGoal = goal;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String msg) {
        mMessage = msg;
    }

    // CHECKSTYLE.ON
}
