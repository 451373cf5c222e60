/*
 * Progress state read from the "current" and "target" integers, which stay 0 when a key is absent,
 * so a target of 0 can reach readers.
 */
package com.velnenor.lifelog.model.challenges.Components;

import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.model.cards.Component;

/**
 * The ProgressComponent class represent a progress state.
 */
public class ProgressComponent extends Component {
    /**
     * Type tag for this card component.
     */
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
