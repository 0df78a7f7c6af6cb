package com.calldorado.core.sdk.framework;

import android.app.ActivityManager;

/**
 * Whether the app is in the background, that is, has nothing visible to the user.
 */
final class AppState {
    static boolean isInBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
