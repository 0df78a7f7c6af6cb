package com.calldorado.core.sdk.framework;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The framework's own thread, where location updates and task listeners run, and the permission
 * peers need to reach its running receiver.
 */
final class ReceiverFlags {
    private static HandlerThread thread = null;
    private static Handler handler = null;

    static synchronized Handler getHandler() {
        if (thread == null) {
            thread = new HandlerThread("TUReceiverThread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    static Looper getLooper() {
        return getHandler().getLooper();
    }

    static void postTaskAtFrontOfQueue(Runnable task) {
        getHandler().postAtFrontOfQueue(task);
    }

    /**
     * Null: the running receiver takes broadcasts from peers in other apps, which hold no
     * permission of this app's.
     */
    static String getPermission() {
        return null;
    }
}
