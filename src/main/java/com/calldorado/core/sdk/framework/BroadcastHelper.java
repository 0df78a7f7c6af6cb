package com.calldorado.core.sdk.framework;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Broadcasts that stay inside the app, such as tusdk_10 and tusdk_11.
 */
final class BroadcastHelper {
    static LocalBroadcastManager getInstance(Context context) {
        return LocalBroadcastManager.getInstance(context);
    }
}
