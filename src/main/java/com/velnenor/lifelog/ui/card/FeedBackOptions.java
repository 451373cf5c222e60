package com.velnenor.lifelog.ui.card;

import com.google.gson.annotations.SerializedName;

public class FeedBackOptions {

    /**
     * Gson maps these fields by the JSON keys "id" and "text", so renaming the fields does not
     * change the wire format.
     */
    @SerializedName("id")
    private String mId;

    @SerializedName("text")
    private String mText;

    /**
     * Constructor for FeedBackOptions.
     */
    public FeedBackOptions(String id, String text) {
        mId = id;
        mText = text;
    }

    /**
     * Get the text of this option
     *
     * @return A string with the option text
     */
    public String getText() {
        return mText;
    }

    /**
     * Get the id of this option
     *
     * @return The option id as string
     */
    public String getId() {
        return mId;
    }

}
