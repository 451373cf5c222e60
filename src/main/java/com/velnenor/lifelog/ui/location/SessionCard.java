/*
 * Holds one activity segment together with its display style and a selection flag for the session
 * board. The constructor reads the segment's activity type to build a Style from its icon, its
 * primary color and its singular and plural unit strings, and it gives each card a random id.
 * Equality rests on that id, so two cards made from the same segment are never equal.
 */
package com.velnenor.lifelog.ui.location;

import android.content.res.Resources;

import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.model.ActivityType;

import java.util.Objects;
import java.util.UUID;

class SessionCard {
    private final String mId;

    private final Style mStyle;

    private boolean mIsSelected = false;
    private final ActivitySegment mItem;

    SessionCard(ActivitySegment item, Resources resources) {
        mItem = item;
        // Each card gets a fresh random id, so a card's identity changes whenever cards are
        // rebuilt from the same segments.
        mId = UUID.randomUUID().toString();
        ActivityType type = item.getActivityType();
        // A count of 1 selects the singular unit string, and Integer.MAX_VALUE selects a plural
        // one.
        String singularUnit = resources.getString(type.getUnit(1));
        String pluralUnit = resources.getString(type.getUnit(Integer.MAX_VALUE));
        int primaryColor = type.getPrimaryColor();
        int iconResId = type.getIconResourceId(false);
        mStyle = Style.getBuilder()
                .setIconResources(iconResId)
                .setColors(primaryColor)
                .setUnitResources(singularUnit, pluralUnit)
                .create();

    }

    /**
     * Two cards match when their ids match and their styles are equal; Style defines no equals of
     * its own here, so styles compare by reference.
     */
    @Override
    public boolean equals(Object o) {
        boolean ret = true;
        if (this == o) {
            ret = true;
        } else if (o == null || getClass() != o.getClass()) {
            ret = false;
        } else {
            SessionCard sessionCard = (SessionCard) o;
            if (!Objects.equals(mId, sessionCard.mId)
                    || !Objects.equals(mStyle, sessionCard.getStyle())) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Uses only the id, which stays consistent with equals because equal cards share an id; the
     * selection flag is left out of both methods.
     */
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

    public ActivitySegment getItem() {
        return mItem;
    }

    public void setSelected(boolean state) {
        mIsSelected = state;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public static class Style {

        private int mIconResId;
        private int mLightColor;
        private String mSingularUnit;
        private String mPluralUnit;

        private Style() {
        }

        int getIconResId() {
            return mIconResId;
        }

        int getLightColor() {
            return mLightColor;
        }

        public String getUnit(boolean singular) {
            return singular ? mSingularUnit : mPluralUnit;
        }

        public static Builder getBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final Style mNewStyle = new Style();

            /**
             * Stores the given color as the light color; SessionCard passes the activity type's
             * primary color here.
             */
            public Builder setColors(int light) {
                mNewStyle.mLightColor = light;
                return this;
            }
            Builder setIconResources(int iconRes) {
                mNewStyle.mIconResId = iconRes;
                return this;
            }

            Builder setUnitResources(String singularUnit, String pluralUnit) {
                mNewStyle.mSingularUnit = singularUnit;
                mNewStyle.mPluralUnit = pluralUnit;
                return this;
            }

            /**
             * Returns the instance being built rather than a copy, so setters called afterwards
             * still change it.
             */
            public Style create() {
                return mNewStyle;
            }
        }
    }
}
