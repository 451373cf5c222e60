package com.velnenor.lifelog.model;

/**
 * POJO containing information (permission, reason etc) about an associated operation.
 */
public class PermissionData {
    /**
     * Resource ids are stored exactly as passed, with no check that they point to real resources.
     */
    private final int mTitleResId;
    private final int mReasonResId;
    private final int mIconResId;

    /**
     * Constructor
     * @param title The resource id for this permission title.
     * @param reason The resource id for this permission reason.
     * @param icon The resource id for this permission icon.
     */
    public PermissionData(int title, int reason, int icon) {
        // All three values are final, so an instance never changes after construction.
        mTitleResId = title;
        mReasonResId = reason;
        mIconResId = icon;
    }

    /**
     * Get the title to be shown to the user.
     * @return the title.
     */
    public int getTitle() {
        return mTitleResId;
    }

    /**
     * Get the reason to be shown to the user.
     * @return the reason.
     */
    public int getReason() {
        return mReasonResId;
    }

    /**
     * Get the icon to be shown to the user.
     * @return the icon.
     */
    public int getIcon() {
        return mIconResId;
    }

    /**
     * Two instances are equal when their title, reason and icon resource ids all match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PermissionData other = (PermissionData) o;
        return mTitleResId == other.mTitleResId
                && mReasonResId == other.mReasonResId
                && mIconResId == other.mIconResId;
    }

    /**
     * Hash code based on the title resource id.
     */
    @Override
    public int hashCode() {
        // Only the title id feeds the hash, so instances with the same title but a different
        // reason or icon get equal hashes.
        return mTitleResId;
    }
}
