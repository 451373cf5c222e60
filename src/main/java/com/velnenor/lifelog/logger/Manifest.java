/*
 * Holds the names of the custom read-logs and write-logs permissions in a nested permission class.
 */
package com.velnenor.lifelog.logger;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String READ_LOGS = "com.velnenor.lifelog.logger.permission.READ_LOGS";
        public static final java.lang.String WRITE_LOGS = "com.velnenor.lifelog.logger.permission.WRITE_LOGS";
    }
}
