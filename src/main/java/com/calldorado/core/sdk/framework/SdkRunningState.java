package com.calldorado.core.sdk.framework;

/**
 * Whether this instance's location service is running.
 */
final class SdkRunningState {
    private static volatile boolean running = false;

    static boolean isRunning() {
        return running;
    }

    static void setStopped(boolean stopped) {
        running = !stopped;
    }
}
