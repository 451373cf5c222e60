/*
 * Defines the A/B experiments as enum constants, each pairing a key string with an ordered list of
 * variations. Every variation class reports a fixed numeric value and a name taken from the shared
 * string constants. In both experiments the value equals the variation's position in the list, so
 * 0 is the untouched control. Callers read getKey and getVariations, and the managers in this
 * package return one of these variation objects for an experiment.
 */
package com.velnenor.lifelog.logger.analytics;

import java.util.Arrays;
import java.util.List;

public enum Experiment {
    /**
     * Tests a Google Maps menu button. The control group keeps the normal action bar, the
     * first test group gets a Google Maps button plus the date picker button, and the second
     * test group has the date picker button removed.
     */
    MAP_MENU_EXPERIMENT("featureMapMenuVariations",
            new VariationNone(),
            new VariationMapAndDatePickerIcon(),
            new VariationMapNoDatePickerIcon()),
    /**
     * Reuses the same control class as the map experiment, so both experiments' controls report
     * value 0 and the name original.
     */
    OOB_WAKEUP_EXPERIMENT("featureOobWakeUp",
            new VariationNone(),
            new VariationWakeUpNineOClock(),
            new VariationWakeUpNoon());

    public static final String VARIATION_MAP_MENU_NO_ICON = "map_menu_no_icon";

    public static final String VARIATION_MAP_MENU_WITH_ICON = "map_menu_with_icon";

    public static final String VARIATION_ORIGINAL = "original";

    public static final String VARIATION_OOB_WAKEUP_NINE = "oob_wakeup_nine";

    public static final String VARIATION_OOB_WAKEUP_NOON = "oob_wakeup_noon";

    private final String mKeyName;
    private final List<Variation> mVariations;

    Experiment(String keyName, Variation... variations) {
        mKeyName = keyName;
        // Arrays.asList gives a fixed-size list backed by the varargs array, so callers of
        // getVariations cannot add or remove entries.
        mVariations = Arrays.asList(variations);
    }

    public String getKey() {
        return mKeyName;
    }

    public List<Variation> getVariations() {
        return mVariations;
    }


    public static class VariationWakeUpNoon implements Variation {

        /**
         * Value 2 is the third entry of the wake-up experiment's list, after the control (0) and
         * the nine o'clock variation (1).
         */
        private static final long VALUE = 2;

        private static final String NAME = VARIATION_OOB_WAKEUP_NOON;

        @Override
        public long getValue() {
            return VALUE;
        }

        @Override
        public String getName() {
            return NAME;
        }
    }

    public static class VariationWakeUpNineOClock implements Variation {

        private static final long VALUE = 1;

        private static final String NAME = VARIATION_OOB_WAKEUP_NINE;

        @Override
        public long getValue() {
            return VALUE;
        }

        @Override
        public String getName() {
            return NAME;
        }
    }

    /**
     * Variation for the Map Menu is NO icon
     */
    public static class VariationMapNoDatePickerIcon implements Variation {

        /**
         * Shares value 2 with the noon wake-up variation; values are unique only within one
         * experiment.
         */
        private static final long VALUE = 2;

        private static final String NAME = VARIATION_MAP_MENU_NO_ICON;

        @Override
        public long getValue() {
            return VALUE;
        }

        @Override
        public String getName() {
            return NAME;
        }
    }

    /**
     * Variation for the Map Menu is WITH icon
     */
    public static class VariationMapAndDatePickerIcon implements Variation {

        private static final long VALUE = 1;

        private static final String NAME = VARIATION_MAP_MENU_WITH_ICON;

        @Override
        public long getValue() {
            return VALUE;
        }

        @Override
        public String getName() {
            return NAME;
        }
    }

    /**
     * No variation = everything untouched is shown
     */
    public static class VariationNone implements Variation {

        /**
         * Value 0 marks the control group in both experiments.
         */
        private static final long VALUE = 0;

        private static final String NAME = VARIATION_ORIGINAL;

        @Override
        public long getValue() {
            return VALUE;
        }

        @Override
        public String getName() {
            return NAME;
        }
    }


}
