package com.velnenor.lifelog.model.challenges.Components;

import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.model.cards.Perform;

/**
 * The ActionComponent class define action and style used for various
 * Detail Components.
 */
public class ActionComponent {
    @SerializedName("type")
    private String mType;

    @SerializedName("id")
    private String mId;

    @SerializedName("text")
    private String mText;

    /**
     * A missing inContextMenu key leaves this false, so by default an action is not shown in the
     * context menu.
     */
    @SerializedName("inContextMenu")
    private boolean mInContextMenu;

    /**
     * The nested Perform object is parsed as the payload gives it. It is null when the action has
     * no perform key.
     */
    @SerializedName("perform")
    private Perform mPerform;

    /**
     * Returns type of action.
     *
     * @return Type.
     */
    public String getType() {
        return mType;
    }

    /**
     * Gets the id.
     *
     * @return The id
     */
    public String getId() {
        return mId;
    }

    /**
     * Gets the text
     *
     * @return the text
     */
    public String getText() {
        return mText;
    }

    /**
     * Should be shown in context menu or not.
     *
     * @return true if shown in context menu.
     */
    public boolean hasInContextMenu() {
        return mInContextMenu;
    }

    /**
     * Gets the Perform.
     *
     * @return the Perform
     */
    public Perform getPerform() {
        return mPerform;
    }
}
