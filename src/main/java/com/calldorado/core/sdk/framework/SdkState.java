package com.calldorado.core.sdk.framework;

/**
 * The SDK state kept in ConfigPreferences under tut_sdk_state, refreshed each time the framework
 * starts its job.
 */
final class SdkState {
    static void update() {
        ConfigPreferences.setSdkState(SdkConfig.getContext(), SdkRunningState.isRunning() ? "RUNNING" : "STOPPED");
    }
}
