package com.velnenor.lifelog.logger.util;

import java.nio.charset.Charset;

public class CharacterSetUtils {

    private static final String UTF8 = "UTF-8";

    private CharacterSetUtils() {
        // empty
    }

    /**
     * Get the UTF-8 character set.
     *
     * @return UTF-8 character set.
     */
    public static Charset getUTF8CharSet() {
        // UTF-8 must exist on every Java platform, so this lookup cannot fail.
        return Charset.forName(UTF8);
    }

}
