package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;

/**
 * A class used to store actions_widget data from JSON.
 */
public class ActionComponent extends Component {

    /**
     * The type of the action. Cannot be changed!
     */
    public static final String TYPE = "actions";

    /**
     * Gson fills both fields from the "text" and "perform" keys. Missing keys leave them null.
     */
    @SerializedName("text")
    private String mText;

    @SerializedName("perform")
    private Perform mPerform;

    public String getText() {
        return mText;
    }

    public Perform getPerform() {
        return mPerform;
    }

}
