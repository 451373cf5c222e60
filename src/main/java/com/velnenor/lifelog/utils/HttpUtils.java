package com.velnenor.lifelog.utils;

import java.util.Locale;

/**
 * This class contains utilities regarding HTTP.
 */
public class HttpUtils {
    private static final String LANGUAGE_WEIGHT = "q=0.9";

    private HttpUtils() {
    }

    /**
     * Build the language string, to be used in the header "Accept-Language".
     * @return the language ex. en-gb,en;q=0.9
     */
    public static String buildAcceptLanguageRequest() {
        // en_GB gives "en-gb,en;q=0.9"; a language-only locale "en" gives "en,en;q=0.9". Locale.US
        // keeps the lower-casing independent of the device locale.
        Locale locale = Locale.getDefault();
        String language = locale.toString();
        language = language.replaceAll("_", "-");

        // Create the string (language, language; weight).
        String acceptLanguageString = language + "," + locale.getLanguage() + ";" + LANGUAGE_WEIGHT;
        // Return lower case string.
        return acceptLanguageString.toLowerCase(Locale.US);
    }
}
