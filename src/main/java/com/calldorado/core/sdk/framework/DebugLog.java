package com.calldorado.core.sdk.framework;

import android.util.Log;

/**
 * The framework's logger, written to android.util.Log while logging is enabled. Logger is the
 * same logger under another name.
 */
class DebugLog {
    private static volatile boolean logEnabled = false;

    static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    static void log(int level, String tag, String message, Exception e) {
        if (!logEnabled) {
            return;
        }
        Log.println(level, tag, e == null ? message : message + "\n" + Log.getStackTraceString(e));
    }

    static void logError(String tag, String message, Exception e) {
        log(LogLevel.ERROR.level, tag, message, e);
    }

    static void debug(String tag, String message) {
        log(LogLevel.DEBUG.level, tag, message, null);
    }

    static void error(String tag, String message) {
        log(LogLevel.ERROR.level, tag, message, null);
    }
}
