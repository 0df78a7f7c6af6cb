package com.calldorado.core.sdk.framework;

import android.content.Context;

/**
 * Starts and stops the one GoogleLocationService of the process.
 */
final class LocationServiceController {
    private static GoogleLocationService<Object> service = null;

    /**
     * Starts location tracking with the settings SdkConfig holds. The start runs on the
     * ReceiverFlags thread, so that updates arrive on its looper.
     */
    static synchronized void start(final Context context) {
        if (service == null) {
            service = new GoogleLocationService<Object>();
        }
        final GoogleLocationService<Object> started = service;
        SdkRunningState.setStopped(false);
        ReceiverFlags.getHandler().post(new Runnable() {
            @Override
            public void run() {
                SdkConfig settings = SdkConfig.getSettings();
                started.start(context, settings.locationUpdateDistance, settings.locationUpdateTimeActive, settings.locationUpdateTimePassive, settings.locationPriority, settings.runTestsOnPassiveLocationUpdate, settings.locationTestDelta);
            }
        });
    }

    /**
     * Removes the location updates. cancelJob also cancels the periodic job, and
     * unregisterReceiver stops answering peers until the job registers again.
     */
    static synchronized void stop(boolean cancelJob, boolean unregisterReceiver) throws TUException {
        if (service == null) {
            throw new TUException("The location service was not started");
        }
        service.removeUpdates();
        SdkRunningState.setStopped(true);
        if (cancelJob) {
            SdkRunningBroadcaster.cancelJob(SdkConfig.getContext());
        }
        if (unregisterReceiver) {
            SdkRunningBroadcaster.unregisterReceiver(SdkConfig.getContext());
        }
    }
}
