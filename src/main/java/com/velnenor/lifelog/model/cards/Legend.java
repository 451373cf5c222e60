package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;

/**
 * Class to store legend representation from json.
 */
public class Legend {

    private static final String POSITION = "position";

    /**
     * Defines possible positions of the legend next to the chart.
     */
    public enum LegendPosition {

        /**
         * Set the position of the legend to the left.
         */
        LEFT("left"),

        /**
         * Set the position of the legend to the right.
         */
        RIGHT("right"),

        /**
         * Set the position of the legend above.
         */
        ABOVE("above"),

        /**
         * Set the position of the legend below.
         */
        BELOW("below");

        private final String mPosition;

        LegendPosition(String position) {
            this.mPosition = position;
        }

        public String getPosition() {
            return mPosition;
        }
    }

    @SerializedName(POSITION)
    private String mStrPosition;

    /**
     * Cached result of parsing mStrPosition, filled lazily by getPosition().
     */
    private LegendPosition mLegendPosition;

    /**
     * A null result is not cached, so a missing or unknown position is re-scanned on every call.
     */
    public LegendPosition getPosition() {
        if (mLegendPosition == null) {
            mLegendPosition = parseLegendPosition();
        }
        return mLegendPosition;
    }

    /**
     * Matching ignores case, e.g. "Left" gives LEFT. A null mStrPosition never matches, so it
     * returns null.
     */
    private LegendPosition parseLegendPosition() {
        for (LegendPosition legendPosition : LegendPosition.values()) {
            if (legendPosition.getPosition().equalsIgnoreCase(mStrPosition)) {
                return legendPosition;
            }
        }
        return null;
    }

}
