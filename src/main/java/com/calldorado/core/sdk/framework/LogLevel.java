package com.calldorado.core.sdk.framework;

import android.util.Log;

/**
 * Log priorities, as android.util.Log numbers them. The value is read as level and as code.
 */
enum LogLevel {
    ERROR(Log.ERROR),
    WARNING(Log.WARN),
    INFO(Log.INFO),
    DEBUG(Log.DEBUG);

    final int level;
    final int code;

    LogLevel(int level) {
        this.level = level;
        this.code = level;
    }
}
