package com.velnenor.lifelog.ui.drawer;

import android.support.annotation.StringRes;

/**
 * A separator line that can have a label.
 */
class LabelDrawerItem implements DrawerItem {
    @StringRes
    private final int mNameResId;
    /**
     * The builder always passes false here.
     */
    private final boolean mIsGrayedOut;

    /**
     * Creates a new LabelDrawerItem with the given values.
     *
     * @param nameResId the resource id for the name or 0
     * @param isGrayedOut if it should display a darker version of the icon
     */
    public LabelDrawerItem(@StringRes int nameResId, boolean isGrayedOut) {
        mNameResId = nameResId;
        mIsGrayedOut = isGrayedOut;
    }

    @StringRes
    public int getNameResId() {
        return mNameResId;
    }

    @Override
    public boolean isClickable() {
        // Separators are never clickable and carry no action, which keeps the DrawerItem contract.
        return false;
    }

    @Override
    public Action getAction() {
        return null;
    }

    @Override
    public boolean isGrayedOut() {
        return mIsGrayedOut;
    }
}
