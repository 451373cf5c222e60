/*
 * Gson fills the current and target counts from their JSON fields; neither has a setter, and an
 * absent field leaves 0.
 */
package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;

public class ProgressComponent extends Component {
    public static final String TYPE = "progress";
    @SerializedName("current")
    private int mCurrent;
    @SerializedName("target")
    private int mTarget;

    public int getCurrent() {
        return mCurrent;
    }

    public int getTarget() {
        return mTarget;
    }
}
