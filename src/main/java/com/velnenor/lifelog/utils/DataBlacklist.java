package com.velnenor.lifelog.utils;

import com.velnenor.lifelog.logger.model.ApplicationData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Provides means to check if an application package is to be included when used, or filtered out.
 *
 */
public class DataBlacklist {

    private static final String[] BLACKLISTED_PACKAGE_NAMES = {
            "com.spotify.music",
            "com.sonyericsson.music",
    };

    /**
     * The set is built once, when the class loads. Lookups are exact, case-sensitive matches.
     */
    private static final Set<String> sPackageBlacklist = new HashSet<>(
            Arrays.asList(BLACKLISTED_PACKAGE_NAMES));

    private DataBlacklist() {
    }

    /**
     * <p>
     * Check if the package name is blacklisted.
     * </p>
     *
     * @param packageName the package name to check.
     * @return <code>true</code> if the package is blacklisted, <code>false</code>
     * otherwise.
     */
    public static boolean containsPackage(String packageName) {
        // HashSet.contains(null) returns false, so a null package name is never blacklisted.
        return sPackageBlacklist.contains(packageName);
    }

    /**
     * <p>
     * Removes all application data with a blacklisted package name from a List.
     * </p>
     *
     * @param data The list of all events.
     */
    public static void removeBlacklistedPackages(List<ApplicationData> data) {
        // Removing through the iterator avoids ConcurrentModificationException. The list must be
        // modifiable.
        Iterator<ApplicationData> iter = data.iterator();
        while (iter.hasNext()) {
            ApplicationData appData = iter.next();
            if (DataBlacklist.containsPackage(appData.getPackageName())) {
                iter.remove();
            }
        }
    }
}
