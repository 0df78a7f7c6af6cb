package com.calldorado.core.sdk.framework;

import android.util.Log;

/**
 * Log priorities, as android.util.Log numbers them.
 */
enum LogLevel {
    ERROR(Log.ERROR),
    WARNING(Log.WARN),
    INFO(Log.INFO),
    DEBUG(Log.DEBUG);

    final int level;

    LogLevel(int level) {
        this.level = level;
    }
}
