/*
 * Holds one tile's fixed identity and style together with its changing threshold and progress.
 * Callers create an Update naming a tile id and pass it to handleUpdate, which saves the current
 * values as the "previous" ones before applying the new ones, so both states can be read
 * afterwards. A Style can only be made through its Builder. Two tiles are equal when their ids are
 * equal, whatever their style or progress.
 */
package com.velnenor.lifelog.model;

import android.content.Context;

import java.util.Objects;

public class Tile {

    /**
     * Immutable set of new values for one tile; handleUpdate reads its private fields directly.
     */
    public static class Update {
        private final String mTileId;
        private final int mThreshold;
        private final float mProgress;
        private final boolean mHasThreshold;

        public Update(String tileId, int threshold, float progress, boolean hasThreshold) {
            mTileId = tileId;
            mThreshold = threshold;
            mProgress = progress;
            mHasThreshold = hasThreshold;
        }

        /**
         * Returns the id of the tile this update is meant for.
         */
        public String getReceiver() {
            return mTileId;
        }
    }

    public static class Style {
        private int mIconResId;
        private int mIconThresholdReachedId;
        private int mLightColor;
        private int mDarkColor;
        private String mSingularUnit;
        private String mPluralUnit;
        /**
         * getFormattedValue calls this presenter with no null check, so formatting with a style
         * built without setValuePresenter throws a NullPointerException.
         */
        private ValuePresenter mValuePresenter;

        private Style() {
            // Private constructor.
        }

        public interface ValuePresenter {
            String format(Context context, float value);
        }

        public int getIconResId() {
            return mIconResId;
        }

        public int getIconThresholdReachedResId() {
            return mIconThresholdReachedId;
        }

        public int getLightColor() {
            return mLightColor;
        }

        public int getDarkColor() {
            return mDarkColor;
        }

        public String getUnit(boolean singular) {
            return singular ? mSingularUnit : mPluralUnit;
        }

        public String getFormattedValue(Context context, float value) {
            return mValuePresenter.format(context, value);
        }

        public static Builder getBuilder() {
            return new Builder();
        }

        public static class Builder {
            /**
             * The builder fills in this single instance, and create returns that same instance
             * rather than a copy, so setter calls made after create also change the returned
             * style.
             */
            private final Style mNewStyle = new Style();

            public Builder setColors(int light, int dark) {
                mNewStyle.mLightColor = light;
                mNewStyle.mDarkColor = dark;
                return this;
            }

            /**
             * Unlike setColors, this and the next two setters are package-private, so only code in
             * this package can set icons, units and the presenter.
             */
            Builder setIconResources(int iconRes, int thresholdIconRes) {
                mNewStyle.mIconResId = iconRes;
                mNewStyle.mIconThresholdReachedId = thresholdIconRes;
                return this;
            }

            Builder setUnitResources(String singularUnit, String pluralUnit) {
                mNewStyle.mSingularUnit = singularUnit;
                mNewStyle.mPluralUnit = pluralUnit;
                return this;
            }

            Builder setValuePresenter(ValuePresenter formatter) {
                mNewStyle.mValuePresenter = formatter;
                return this;
            }

            public Style create() {
                return mNewStyle;
            }
        }
    }

    public enum ThresholdType {
        GOAL, // Threshold indicates the goal to reach.
        LIMIT // Threshold indicates the limit that should not be crossed.
    }

    private final String mId;
    private final Style mStyle;
    private final ThresholdType mThresholdType;
    private int mThreshold;
    private float mCurrentProgress;

    private boolean mHasThreshold;

    // Values held before the latest update.
    private int mPreviousThreshold = -1;
    private float mPreviousProgress = -1;
    private boolean mPreviousHasThreshold;

    private boolean mIsVisible = true;

    public Tile(String id, Style style, ThresholdType thresholdType) {
        mId = id;
        mStyle = style;
        mThresholdType = thresholdType;
    }

    public Tile(String id, Style style) {
        this(id, style, ThresholdType.GOAL);
    }

    /**
     * Only mId is compared, so equal tiles can differ in progress; hashCode also uses only mId,
     * keeping it consistent with this.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        Tile tile = (Tile) other;
        return Objects.equals(mId, tile.mId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId);
    }

    public String getId() {
        return mId;
    }

    public Style getStyle() {
        return mStyle;
    }

    public int getThreshold() {
        return mThreshold;
    }

    public ThresholdType getThresholdType() {
        return mThresholdType;
    }

    public float getCurrentProgress() {
        return mCurrentProgress;
    }

    public boolean hasThreshold() {
        return mHasThreshold;
    }

    public int getPreviousThreshold() {
        return mPreviousThreshold;
    }

    public float getPreviousProgress() {
        return mPreviousProgress;
    }

    public boolean getPreviousHasThreshold() {
        return mPreviousHasThreshold;
    }

    public void setVisible(boolean isVisible) {
        mIsVisible = isVisible;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * Returns true when the threshold or progress differs from the update, compared before
     * clamping. For example, threshold 10 and progress 3.5 updated with (10, 4.0) gives progress
     * 4.0, previous values 10 and 3.5, and true. A threshold of 0 updated with -5 is clamped back
     * to 0 but still returns true. A change in hasThreshold alone is applied but returns false.
     */
    public boolean handleUpdate(Update update) {
        mPreviousThreshold = mThreshold;
        mPreviousProgress = mCurrentProgress;
        mPreviousHasThreshold = mHasThreshold;
        boolean updated = false;

        if (mPreviousThreshold != update.mThreshold) {
            mThreshold = Math.max(0, update.mThreshold);
            updated = true;
        }

        if (mPreviousProgress != update.mProgress) {
            mCurrentProgress = Math.max(0, update.mProgress);
            updated = true;
        }
        mHasThreshold = update.mHasThreshold;

        return updated;
    }
}
