// Stand-in for the NP account SDK's NpLog: debug output through the commons-logging Log the app
// sets, formatted with String.format.
package com.draratro.snei.np.android.common;

import org.apache.commons.logging.Log;

public final class NpLog {
    private static volatile Log sLog;

    private NpLog() {
    }

    public static void setLog(Log log) {
        sLog = log;
    }

    public static void debug(String tag, String format, Object... args) {
        Log log = sLog;
        if (log != null && log.isDebugEnabled()) {
            log.debug(tag + ": " + String.format(format, args));
        }
    }
}
