/*
 * Closes a Closeable and swallows any IOException, for cleanup code where a close failure must not
 * hide the real outcome. A null argument is accepted and does nothing.
 */
package com.velnenor.lifelog.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Helpers for streams and other closeable resources.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Closes the resource, if any, ignoring a failure to close it.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing to do: the resource is given up either way.
            }
        }
    }
}
