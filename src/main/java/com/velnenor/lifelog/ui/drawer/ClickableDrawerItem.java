package com.velnenor.lifelog.ui.drawer;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

/**
 * An item that has an icon and a name. The item can be click to call a specified action of type
 * {@link com.velnenor.lifelog.ui.drawer.DrawerItem.Action}.
 */
class ClickableDrawerItem implements DrawerItem {
    /**
     * Key in DrawerContent's item map. A later item with the same id replaces this one in the map
     * but not in the list.
     */
    private final int mItemId;
    @DrawableRes
    private final int mIconResId;
    @StringRes
    private final int mNameResId;
    /**
     * Unlike the final fields, details and badge can change after the item is built.
     */
    private String mDetails;
    private final DrawerItem.Action mAction;
    private final boolean mIsGrayedOut;
    private int mBadge;

    /**
     * Creates a new DrawerItem with the given values.
     *
     * @param uniqueId an uniqueId for the item
     * @param iconResId the resource id for the icon or 0
     * @param nameResId the resource id for the name or 0
     * @param action the action to execute on click
     * @param isGrayedOut if it should display a darker version of the icon
     */
    public ClickableDrawerItem(int uniqueId, @DrawableRes int iconResId, @StringRes int nameResId,
            Action action, boolean isGrayedOut) {
        mItemId = uniqueId;
        mIconResId = iconResId;
        mNameResId = nameResId;
        mAction = action;
        mIsGrayedOut = isGrayedOut;
    }

    public int getItemId() {
        return mItemId;
    }

    @DrawableRes
    public int getIconResId() {
        return mIconResId;
    }

    @StringRes
    public int getNameResId() {
        return mNameResId;
    }

    /**
     * Sets details to show for this item, details are shown to
     * the right of the name. mDetails can be null.
     *
     * @param details a string to display to the right or null
     */
    public void setDetails(String details) {
        this.mDetails = details;
    }

    public String getDetails() {
        return mDetails;
    }

    /**
     * Sets badge to show for this item, negative counts are stored as 0.
     *
     * @param count the count to show on badge
     */
    public void setBadge(int count) {
        // For example setBadge(-3) stores 0, so hasBadge() then returns false.
        mBadge = Math.max(0, count);
    }

    public int getBadge() {
        return mBadge;
    }

    public boolean hasBadge() {
        return mBadge > 0;
    }

    @Override
    public Action getAction() {
        return mAction;
    }

    @Override
    public boolean isGrayedOut() {
        return mIsGrayedOut;
    }

    @Override
    public boolean isClickable() {
        // Clickable exactly when an action exists, as the DrawerItem contract asks.
        return mAction != null;
    }
}
