/*
 * Generic drawer entry that holds display fields plus an optional model of type T, built through
 * the nested Builder. A Builder starts empty, from a DrawerEntry (label resource, icon, click and
 * update actions), or from a model. Chained setters overwrite its fields, and create() resolves
 * the labels against a Context into plain strings. includeIn appends the built item to a list,
 * optionally only when a condition holds. At run time update() hands the item to its UpdateAction,
 * which can mutate it through the setters, and onClick runs the click action.
 */
package com.velnenor.lifelog.model.drawer;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Objects;

/**
 * This class represent the design guide for drawer content.
 */
class DefaultDrawerItem<T> implements DrawerItem {

    private T mModel;
    private String mLabel;
    private String mSubLabel;
    private int mIconResId;
    /**
     * Starts null and the builder never sets it; only setBadge changes it, so an item shows no
     * badge until its update action assigns one.
     */
    private String mBadge;
    private boolean mIsEnabled;
    private Action mClickAction;
    private UpdateAction<T> mUpdateAction;

    /**
     * newBuilder and from return a raw Builder, so their chained calls are not type-checked
     * against any model type.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public static <T> Builder<T> withModel(T model) {
        return new Builder<T>(model);
    }

    public static Builder from(DrawerEntry item) {
        return new Builder(item);
    }

    /**
     * This class represent the builder for drawer content.
     */
    public static class Builder<T> {

        private T mModel;
        private String mLabel;
        private String mSubLabel;
        private int mLabelResId;
        private int mSubLabelResId;
        private int mIconResId;
        /**
         * Items are enabled unless disabled() is called.
         */
        private boolean mIsEnabled = true;
        private Action mClickAction;
        /**
         * Declared raw so that from(DrawerEntry) can store the entry's update action whatever its
         * type parameter.
         */
        private UpdateAction mUpdateAction;

        private Builder() {
            //no-op
        }

        /**
         * Any of these copied values can still be replaced by later chained calls, since each
         * setter simply overwrites its field.
         */
        private Builder(DrawerEntry item) {
            mLabelResId = item.getLabelResourceId();
            mIconResId = item.getIconResourceId();
            mClickAction = item.getClickAction();
            mUpdateAction = item.getUpdateAction();
        }

        private Builder(T model) {
            mModel = model;
        }

        public Builder<T> label(String label) {
            mLabel = label;
            return this;
        }

        public Builder<T> label(int resourceId) {
            mLabelResId = resourceId;
            return this;
        }

        public Builder<T> subLabel(String subLabel) {
            mSubLabel = subLabel;
            return this;
        }

        public Builder<T> subLabel(int resourceId) {
            mSubLabelResId = resourceId;
            return this;
        }

        public Builder<T> icon(int resourceId) {
            mIconResId = resourceId;
            return this;
        }

        public Builder<T> withoutIcon() {
            mIconResId = 0;
            return this;
        }

        public Builder<T> enabled() {
            mIsEnabled = true;
            return this;
        }

        public Builder<T> disabled() {
            mIsEnabled = false;
            return this;
        }

        public Builder<T> withClickAction(Action clickAction) {
            mClickAction = clickAction;
            return this;
        }

        public Builder<T> withUpdateAction(UpdateAction<T> updateAction) {
            mUpdateAction = updateAction;
            return this;
        }

        public Builder<T> withoutUpdateAction() {
            mUpdateAction = null;
            return this;
        }

        public Builder<T> withModel(T model) {
            mModel = model;
            return this;
        }

        /**
         * Labels are resolved to strings once, here; after that they change only if an update
         * action calls the setters.
         */
        public DefaultDrawerItem<T> create(Context context) {
            return new DefaultDrawerItem<>(
                    getLabel(context, mLabel, mLabelResId),
                    getLabel(context, mSubLabel, mSubLabelResId),
                    mIconResId, mIsEnabled, mClickAction, mUpdateAction, mModel);
        }

        public void includeIn(List<DrawerItem> drawerItemList, Context context) {
            DefaultDrawerItem<T> drawerItem = create(context);

            drawerItemList.add(drawerItem);
        }

        /**
         * When the condition is false, nothing is built and the context is never used.
         */
        public void includeIn(List<DrawerItem> drawerItemList, Context context,
                boolean condition) {
            if (condition) {
                includeIn(drawerItemList, context);
            }
        }

        /**
         * A resource id takes priority over a string: label("A") followed by label(R.string.x)
         * yields the resource text. With neither set, the result is "", so labels are never null
         * after create.
         */
        private String getLabel(Context context, String label, int resId) {
            if (resId != 0) {
                label = context.getString(resId);
            } else if (label == null) {
                label = "";
            }
            return label;
        }
    }

    /**
     * This class represent the update action for drawer content.
     */
    public interface UpdateAction<T> {
        /**
         * Receives the live item, so it can change the label, sub-label, model or badge through
         * the setters.
         */
        void onUpdate(Context context, DefaultDrawerItem<T> item);
    }

    public DefaultDrawerItem(String label, String subLabel, int iconResId, boolean isEnabled,
            Action clickAction, UpdateAction<T> updateAction, T model) {
        mLabel = label;
        mSubLabel = subLabel;
        mIconResId = iconResId;
        mIsEnabled = isEnabled;
        mClickAction = clickAction;
        mUpdateAction = updateAction;
        mModel = model;
    }

    /**
     * Final, so subclasses cannot bypass the update action; with no action set, update does
     * nothing.
     */
    @Override
    public final void update(Context context) {
        if (mUpdateAction != null) {
            mUpdateAction.onUpdate(context, this);
        }
    }

    @Override
    public String getBadge() {
        return mBadge;
    }

    @Override
    public boolean hasBadge() {
        // Null and "" both count as no badge.
        return !TextUtils.isEmpty(mBadge);
    }

    /**
     * Set the badge text.
     *
     * @param badge The badge
     */
    public void setBadge(String badge) {
        // Null is stored as "", which hasBadge also treats as no badge.
        mBadge = badge == null ? "" : badge;
    }

    /**
     * Set the model.
     *
     * @param model Drawer model
     */
    public void setModel(T model) {
        mModel = model;
    }

    /**
     * Get the model.
     *
     * @return model
     */
    public T getModel() {
        return mModel;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getSubLabel() {
        return mSubLabel;
    }

    @Override
    public int getIconResourceId() {
        return mIconResId;
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public boolean isClickable() {
        // An item is clickable exactly when it has a click action; onClick without one does
        // nothing.
        return mClickAction != null;
    }

    @Override
    public void onClick(Activity activity) {
        if (mClickAction != null) {
            mClickAction.run(activity);
        }
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public void setSubLabel(String subLabel) {
        mSubLabel = subLabel;
    }

    public void setIconResId(int iconResId) {
        mIconResId = iconResId;
    }

    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    public void setClickAction(Action clickAction) {
        mClickAction = clickAction;
    }

    @Override
    public int hashCode() {
        // The hash covers the display fields, badge, enabled flag and model, but not the click or
        // update actions.
        return Objects.hash(mLabel, mSubLabel, mIconResId, mBadge, mIsEnabled, mModel);
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (super.equals(o)) {
            DefaultDrawerItem<T> comparedItem = (DefaultDrawerItem<T>) o;
            isEqual = Objects.equals(mLabel, comparedItem.mLabel)
                    && Objects.equals(mSubLabel, comparedItem.mSubLabel)
                    && Objects.equals(mIconResId, comparedItem.mIconResId)
                    && Objects.equals(mBadge, comparedItem.mBadge)
                    && Objects.equals(mIsEnabled, comparedItem.mIsEnabled)
                    && Objects.equals(mModel, comparedItem.mModel);
        }
        return isEqual;
    }
}
