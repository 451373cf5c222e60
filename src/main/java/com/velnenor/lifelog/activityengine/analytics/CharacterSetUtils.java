package com.velnenor.lifelog.activityengine.analytics;

import java.nio.charset.Charset;

/**
 * Utility class used to retrieve common character sets.
 */
public class CharacterSetUtils {

    private static final String UTF8 = "UTF-8";

    /**
     * Unused private constructor.
     */
    private CharacterSetUtils() {
    }

    /**
     * Returns the {@link java.nio.charset.Charset} for UTF-8.
     *
     * @return the {@link java.nio.charset.Charset} for UTF-8.
     */
    public static Charset getUTF8CharSet() {
        // The charset is looked up by name on every call. Every Java platform must support UTF-8.
        return Charset.forName(UTF8);
    }


}
