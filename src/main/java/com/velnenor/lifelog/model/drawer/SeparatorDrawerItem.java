/*
 * A drawer row that shows only an optional label. It has no icon (0), an empty sub-label and
 * badge, and is enabled but not clickable. Both update and click do nothing, so the adapter can
 * treat it like any other item.
 */
package com.velnenor.lifelog.model.drawer;

import android.app.Activity;
import android.content.Context;

import java.util.Objects;

/**
 * A separator.
 */
class SeparatorDrawerItem implements DrawerItem {

    private final String mLabel;

    public SeparatorDrawerItem() {
        // The no-argument form gives an empty label.
        this("");
    }

    public SeparatorDrawerItem(String label) {
        mLabel = label;
    }

    // CHECKSTYLE.OFF: MissingJavadocMethod

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getSubLabel() {
        return "";
    }

    @Override
    public int getIconResourceId() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public String getBadge() {
        return "";
    }

    @Override
    public boolean hasBadge() { return false; }

    @Override
    public void update(Context context) {
    }

    @Override
    public void onClick(Activity activity) {
    }

    // CHECKSTYLE.ON

    @Override
    public int hashCode() {
        // The hash depends only on the label, and Objects.hash also accepts a null label.
        return Objects.hash(mLabel);
    }

    @Override
    public boolean equals(Object obj) {
        // Object.equals compares identity, so only the same instance passes, and the cast below
        // therefore cannot fail.
        boolean isEqual = super.equals(obj);
        if (isEqual) {
            SeparatorDrawerItem other = (SeparatorDrawerItem) obj;
            isEqual = Objects.equals(mLabel, other.mLabel);
        }
        return isEqual;
    }
}
