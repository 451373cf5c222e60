/*
 * Holds one board card: an id, a display style, the session it shows and a selected flag. The id
 * and style are fixed at construction, while the session and selection can be set later. Style
 * objects are filled through Style.Builder, which writes into a single Style instance.
 */
package com.velnenor.lifelog.model;

import com.velnenor.lifelog.ui.location.Session;

import java.util.Objects;

public class SessionCard {
    private final String mId;
    private final SessionCard.Style mStyle;
    private boolean mIsSelected = false;
    private Session mSession;


    public SessionCard(String cardId, Style style) {
        mId = cardId;
        mStyle = style;
    }

    /**
     * Cards are equal when their ids match and they hold the same Style object, since Style does
     * not override equals. Session and selection are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SessionCard sessionBoardCard = (SessionCard) o;
        return Objects.equals(mId, sessionBoardCard.mId) &&
                Objects.equals(mStyle, sessionBoardCard.getStyle());
    }

    @Override
    public int hashCode() {
        // Hashing on the id alone stays consistent with equals, because equal cards always have
        // equal ids.
        return Objects.hash(mId);
    }

    public String getId() {
        return mId;
    }

    public SessionCard.Style getStyle() {
        return mStyle;
    }

    public Session getSession() {
        return mSession;
    }

    public void setSession(Session session) {
        mSession = session;
    }

    public void setSelected(boolean state) {
        mIsSelected = state;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public static class Style {
        private int mIconResId;
        private int mIconGoalReachedId;
        private int mLightColor;
        private int mDarkColor;
        private String mSingularUnit;
        private String mPluralUnit;
        private boolean mIsTimeBased;


        private Style() {
            // Hide empty constructor. Use Style.Builder instead
        }

        public static class Builder {
            /**
             * create returns this same object, so setter calls made after create still change the
             * returned Style.
             */
            private final Style mNewStyle;

            public Builder() {
                mNewStyle = new Style();
            }

            public Builder setColors(int light, int dark) {
                mNewStyle.mLightColor = light;
                mNewStyle.mDarkColor = dark;
                return this;
            }

            public Builder setIconResources(int regular, int reached) {
                mNewStyle.mIconResId = regular;
                mNewStyle.mIconGoalReachedId = reached;
                return this;
            }

            public Builder setUnitResources(String singular, String plural) {
                mNewStyle.mSingularUnit = singular;
                mNewStyle.mPluralUnit = plural;
                return this;
            }

            public Builder setIsTimeBased(boolean isTimeBased) {
                mNewStyle.mIsTimeBased = isTimeBased;
                return this;
            }

            public Style create() {
                return mNewStyle;
            }
        }

        public int getIconResId() {
            return mIconResId;
        }

        public int getIconGoalReachedResId() {
            return mIconGoalReachedId;
        }

        public int getLightColor() {
            return mLightColor;
        }

        public int getDarkColor() {
            return mDarkColor;
        }

        /**
         * true gives the singular unit and false the plural one.
         */
        public String getUnit(boolean singular) {
            return singular ? mSingularUnit : mPluralUnit;
        }

        public boolean isTimeBased() {
            return mIsTimeBased;
        }

        public static Builder getBuilder() {
            return new Builder();
        }
    }

}
