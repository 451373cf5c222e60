package com.velnenor.lifelog.activityengine.sleep.sampler;

/**
 * Interface for classes that want to act as samplers.
 */
public interface Sampler {

  /**
   * Should initiate a sample of data for the concrete implementation.
   */
  void sample();

  /**
   * Whether the sampler is enabled or not.
   * @return  {@code true} if sampler is enabled, {@code false} otherwise.
   */
  boolean isEnabled();
}
