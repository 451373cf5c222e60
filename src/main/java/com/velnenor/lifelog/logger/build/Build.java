/*
 * Holds server connection constants and resolves which host the logger talks to.
 * getCurrentServerUrl returns the build-configured official host for the LUT flavor and for
 * non-internal releases. Internal releases get a debug host from DebugUtils, falling back to the
 * official one. Both hosts are cached in static fields on first successful lookup, and setDebugUrl
 * overwrites the debug cache directly.
 */
package com.velnenor.lifelog.logger.build;

import android.content.Context;

import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.activityengine.model.LoggerFlavor;
import com.velnenor.lifelog.logger.debug.DebugUtils;

import java.lang.reflect.Field;

/**
 * Contains build related data, such as endpoint urls.
 */
public class Build {

    /* API v3 */
    public static final String API_SCHEME = "https";
    public static final int API_VERSION = 3;

    /** Upload and debug stats are kept in internal releases only. */
    public static final boolean STATS_ENABLED = Config.RELEASE_TYPE == ReleaseType.INTERNAL;

    /**
     * Name of the BuildConfig field read by reflection in getNoneDebugUrl.
     */
    private static final String SERVER = "SERVER";

    private Build() {
        // Prevent instantiation
    }

    /**
     * Enum containing a set of building versions of the project.
     */
    public enum Version {
        DEBUG("Development / Debug", Hostname.DEV),
        LUT("Lut", Hostname.LUT),
        OFFICIAL("Official / Live", Hostname.OFFICIAL),
        /**
         * Carries an empty URL; no method in this class resolves a host for it.
         */
        USER_DEFINED("User defined", "");

        private final String mName;
        private final String mUrl;

        Version(String name, String url) {
            mName = name;
            mUrl = url;
        }

        public String getName() {
            return mName;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    /**
     * Hostnames for server build versions.
     */
    private static final class Hostname {
        private static final String DEV = "dev-api.host.example";
        private static final String LUT = "test-api.host.example";
        private static final String OFFICIAL = "api.host.example";
    }

    /**
     * Lazily filled caches; null means not yet resolved.
     */
    private static String sOfficialServerUrl = null;
    private static String sDebugServerUrl = null;

    private static String getDebugUrl(Context context) {
        // If DebugUtils returns null, the cache stays null, so DebugUtils is asked again on the
        // next call and the official host is returned in the meantime.
        if (sDebugServerUrl == null) {
            sDebugServerUrl = DebugUtils.getHostName(context);
        }
        return sDebugServerUrl == null ? getNoneDebugUrl() : sDebugServerUrl;
    }

    /**
     * Passing null clears the cache, so the next getDebugUrl call asks DebugUtils again.
     */
    public static void setDebugUrl(String url) {
        sDebugServerUrl = url;
    }

    public static String getCurrentServerUrl(Context context) {
        String retVal;
        // The LUT flavor is checked first, so it gets the official host even when the release type
        // is internal.
        if (Config.isCurrentFlavor(LoggerFlavor.LUT)) {
            retVal = getNoneDebugUrl();
        } else if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            retVal = getDebugUrl(context);
        } else {
            retVal = getNoneDebugUrl();
        }
        return retVal;
    }

    static String getNoneDebugUrl() {
        if (sOfficialServerUrl == null) {
            // The enum default is stored first, so it remains the result if the class or field
            // lookup throws anything.
            sOfficialServerUrl = Version.OFFICIAL.getUrl();
            try {
                Class<?> buildConfig = Class
                        .forName("com.velnenor.lifelog.logger.BuildConfig");
                Field f = buildConfig.getDeclaredField(SERVER);
                f.setAccessible(true);
                // If the field exists but holds null, the cache ends up null. That call returns
                // null, and the lookup runs again on the next call.
                sOfficialServerUrl = (String) f
                        .get(null);
            } catch (Throwable t) {
                // Ignore
            }
        }
        return sOfficialServerUrl;
    }
}
