package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model representing the {@link Link} class
 */
public class Link {

    /**
     * Filled only by Gson from "rel" and "href"; with no constructor or setters, both stay null
     * until deserialized.
     */
    @SerializedName ("rel")
    private String mRel;

    @SerializedName ("href")
    private String mHref;

    /**
     * Gets the 'rel'
     * @return
     *  the relation
     */
    public String getRel() { return mRel; }

    /**
     * Gets the 'href'
     * @return
     *  the reference
     */
    public String getHref() { return mHref; }
}
