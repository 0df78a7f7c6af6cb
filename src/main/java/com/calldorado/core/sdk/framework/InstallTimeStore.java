package com.calldorado.core.sdk.framework;

import android.content.Context;

/**
 * Keeps the SDK install time, in ms, in the ConfigPreferences file.
 */
final class InstallTimeStore {
    private static final String KEY = "tut_sdk_install_time";

    static long getInstallTime(Context context) {
        return ConfigPreferences.getLongPref(context, KEY);
    }

    static void setInstallTime(Context context, long installTime) {
        ConfigPreferences.setLongPref(context, KEY, installTime);
    }
}
