package com.velnenor.lifelog.activityengine.analytics.google;

import com.velnenor.lifelog.activityengine.analytics.Variation;

import java.util.Arrays;
import java.util.List;

/**
 * Representation of experiments values, supposed to be delivered from Google Tag Manager. These are the possible KEYS
 * which the experiment engine can use.
 */
public enum Experiment {

    /**
     * A dummy key just for allowing the experiments to be initialized correctly.
     */
    DUMMY_EXPERIMENT("dummyExperiment", new VariationNone()),

    /**
     * The hour the out-of-box nudge wakes up at; the key and variations are those of
     * {@link com.velnenor.lifelog.activityengine.analytics.Experiment#OOB_WAKEUP_EXPERIMENT}.
     */
    OOB_WAKEUP_EXPERIMENT(
            com.velnenor.lifelog.activityengine.analytics.Experiment.OOB_WAKEUP_EXPERIMENT.getKey(),
            com.velnenor.lifelog.activityengine.analytics.Experiment.OOB_WAKEUP_EXPERIMENT
                    .getVariations().toArray(new Variation[0]));

    /**
     * VariationNone also uses this name, so every fallback variation reports as the original.
     */
    public static final String VARIATION_ORIGINAL = "original";

    /**
     * Variation that represents no variation. It is used for any experiment whose value is not retrieved, which might
     * happen in scenarios where the data is not available.
     */
    public static class VariationNone implements Variation {

        private static final String NAME = VARIATION_ORIGINAL;

        /**
         * getVariation also falls back to a new VariationNone when no listed variation has the
         * container's long value.
         */
        private static final long VALUE = 0;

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
     * The corresponding key.
     */
    private final String mKeyName;

    /**
     * The list of possible variations.
     */
    private final List<Variation> mVariations;

    Experiment(String keyName, Variation... variations) {
        mKeyName = keyName;
        // Arrays.asList gives a fixed-size list backed by the varargs array, and getVariations
        // returns it as is, so callers cannot add or remove variations.
        mVariations = Arrays.asList(variations);
    }

    /** @return the key. **/
    public String getKey() {
        return mKeyName;
    }

    /** @return the list of variations possible to be assigned to this experiment. * */
    public List<Variation> getVariations() {
        return mVariations;
    }

}
