/*
 * Defines the remote experiments the analytics manager resolves, each pairing a container key with
 * the variations it may take. A variation is chosen by comparing the long read from the container
 * under the key with each variation's getValue, in list order. VariationNone, with value 0 and
 * name "original", is the first entry of both experiments and is also what the manager falls back
 * on when nothing matches.
 */
package com.velnenor.lifelog.activityengine.analytics;

import java.util.Arrays;
import java.util.List;

public enum Experiment {

  OOB_WAKEUP_EXPERIMENT("featureOobWakeUp",
          new VariationNone(),
          new VariationWakeUpNineOClock(),
          new VariationWakeUpNoon()),

  /** How often the rate dialog asks again after it is closed; the original never shows it. */
  RATE_LIFELOG_EXPERIMENT("featureRateLifelog",
          new VariationNone(),
          new VariationRate("often", 1),
          new VariationRate("seldom", 2));

  /**
   * Variation names shared by the fixed variation classes, so a reported name can be matched
   * against these constants.
   */
  public static final String VARIATION_OOB_WAKEUP_NOON = "oob_wakeup_noon";
  public static final String VARIATION_ORIGINAL = "original";
  public static final String VARIATION_OOB_WAKEUP_NINE = "oob_wakeup_nine";

  private final String mKeyName;
  /**
   * Fixed-size list from Arrays.asList over the varargs array; its order matters, because the
   * lookup takes the first variation whose value matches.
   */
  private final List<Variation> mVariations;

  /**
   * Values within one experiment must be distinct; a later variation repeating an earlier value
   * could never be selected.
   */
  Experiment(String keyName, Variation... variations) {
    mKeyName = keyName;
    mVariations = Arrays.asList(variations);
  }

  public String getKey() {
    return mKeyName;
  }

  public List<Variation> getVariations() {
    return mVariations;
  }

  public static class VariationNone implements Variation {
    private static final String NAME = VARIATION_ORIGINAL;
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

  public static class VariationWakeUpNineOClock implements Variation {
    private static final String NAME = VARIATION_OOB_WAKEUP_NINE;
    private static final long VALUE = 1;

    @Override
    public long getValue() {
      return VALUE;
    }

    @Override
    public String getName() {
      return NAME;
    }
  }

  public static class VariationWakeUpNoon implements Variation {
    private static final String NAME = VARIATION_OOB_WAKEUP_NOON;
    private static final long VALUE = 2;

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
   * Name and value are set per instance, so this one class serves both "often" with value 1 and
   * "seldom" with value 2 in the rate experiment.
   */
  public static class VariationRate implements Variation {
    private final String mName;
    private final long mValue;

    VariationRate(String name, long value) {
      mName = name;
      mValue = value;
    }

    @Override
    public long getValue() {
      return mValue;
    }

    @Override
    public String getName() {
      return mName;
    }
  }

}
