/*
 * Static helper that looks up the UTF-8 charset by name on each call, and cannot be instantiated.
 */
package com.velnenor.lifelog.activityengine.analytics.google;

import java.nio.charset.Charset;

/**
 * Convenience class for character sets.
 */
public class CharacterSetUtils {

    private static final String UTF8 = "UTF-8";

    private CharacterSetUtils() {
    }

    public static Charset getUTF8CharSet() {
        return Charset.forName(UTF8);
    }

}
