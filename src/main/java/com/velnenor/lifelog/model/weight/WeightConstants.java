package com.velnenor.lifelog.model.weight;

/**
 * Constants for weight management.
 */
public class WeightConstants {

    // CHECKSTYLE.OFF: MissingJavadocMethod

    /** Default Weight unit. */
    public static final String DEFAULT_WEIGHT_WITH_UNIT = "100.0 kg";

    /** Maximum weight result limit. */
    public static final int PAGE_MAX_LIMIT = 100;

    /**
     * Stamped as source and source_type on every WeightData posted through the three-argument
     * constructor and on every WeightGoal.
     */
    static final String WEIGHT_SOURCE = "Lifelog";
    static final String WEIGHT_SOURCE_TYPE = "Client";
    /**
     * New goals carry an empty message.
     */
    static final String WEIGHT_GOAL_DEFAULT_MESSAGE = "";

    // CHECKSTYLE.ON

}
