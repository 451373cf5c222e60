/*
 * A paging cursor filled by Gson from the from, to, link and limit JSON keys. It has no
 * constructor or setters, so its values come only from deserialization.
 */
package com.velnenor.lifelog.model.weight;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Next page for paginating request.
 */
public class NextPage {

    // CHECKSTYLE.OFF: MissingJavadocMethod

    @SerializedName("from")
    @Expose
    private long mFrom;

    @SerializedName("to")
    @Expose
    private long mTo;

    @SerializedName("link")
    @Expose
    private String mLink;

    /**
     * Boxed, so an absent limit stays null, whereas absent from and to read as 0. This field has
     * no getter.
     */
    @SerializedName("limit")
    @Expose
    private Integer mLimit;

    public String getLink() {
        return mLink;
    }

    public long getFrom() {
        return mFrom;
    }

    public long getTo() {
        return mTo;
    }

    // CHECKSTYLE.ON

}
