package com.calldorado.core.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared in the manifest for the namespaced actions that peers send, from API 34, as explicit
 * intents.
 */
public final class SdkRunningReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SdkRunningBroadcaster.handleBroadcast(context, intent);
    }
}
