/*
 * Gson model of a paged body-effort response: the result records plus links, of which the one with
 * rel "next" gives the next page.
 */
package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

public class GetBodyEffortResponse {
    private static final String NEXT = "next";

    @SerializedName("result")
    private BodyEffortData[] mBodyEffortData;

    @SerializedName("links")
    private Link[] mLinks;

    public BodyEffortData[] getBodyEffortData() {
        // Returns a copy of the array so callers cannot replace its entries; the records
        // themselves are shared.
        return (mBodyEffortData != null) ? mBodyEffortData.clone() : null;
    }

    public String getNextPage() {
        if (mLinks == null || mLinks.length <= 0) {
            return null;
        }

        String result = null;
        for (Link l : mLinks) {
            String rel = l.getRel();
            // Calling equals on the constant tolerates a null rel; the first matching link wins,
            // and null means there is no next page.
            if (NEXT.equals(rel)) {
                result = l.getHref();
                break;
            }
        }
        return result;
    }
}
