/*
 * Holds one global debug switch as a mutable static field with a setter; code reads the field
 * directly, so a change applies to every check made afterward.
 */
package com.velnenor.flix.debug;

/**
 * Build-wide switches of the toolkit. The debug flag is read by the components and helpers before
 * running any debug-only code, so it is kept as a plain static field.
 */
public final class FlixConfiguration {

    /** True enables debug checks, usage warnings and debug rendering. */
    public static boolean sDebugEnabled = false;

    private FlixConfiguration() {
    }

    /**
     * Turns the debug mode of the toolkit on or off.
     *
     * @param enabled true to enable debug checks and rendering.
     */
    public static void setDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }
}
