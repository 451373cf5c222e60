/*
 * Maps each analytics container to a container id string and a local raw resource id, and finds a
 * constant again from an id string. translate compares the id case-insensitively against each
 * constant in declaration order and returns the first match. An id that matches no constant throws
 * a RuntimeException rather than returning null.
 */
package com.velnenor.lifelog.activityengine.analytics;

import com.velnenor.lifelog.activityengine.R;

public enum TagManagerContainer {
    @SuppressWarnings("nls")
    LIVE("GTM-LIVE_CONTAINER_ID", R.raw.gtm_default_empty_container), @SuppressWarnings("nls")
    DEVELOPMENT("GTM-DEVELOPMENT_CONTAINER_ID", R.raw.gtm_default_empty_container), @SuppressWarnings("nls")
    BETA("GTM-BETA_CONTAINER_ID", R.raw.gtm_default_empty_container), @SuppressWarnings("nls")
    USER_ID("XXXXXXX", -1);

    private final String mContinerId;
    /**
     * Raw resource id for the container; USER_ID holds -1 here instead of a resource.
     */
    private final int mContinerLocalResId;

    private TagManagerContainer(String containerId, int localResId) {
        mContinerId = containerId;
        mContinerLocalResId = localResId;
    }

    public String getContainerId() {
        return mContinerId;
    }

    public int getLocalResId() {
        return mContinerLocalResId;
    }

    public static TagManagerContainer translate(String continerId) {
        for (TagManagerContainer type : TagManagerContainer.values()) {
            if (type.getContainerId().equalsIgnoreCase(continerId)) {
                return type;
            }
        }
        throw new RuntimeException("Could not find container id, " + continerId);
    }

}
