package com.calldorado.core.sdk.framework;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

/**
 * The framework's start: the periodic job that SdkRunningBroadcaster schedules. Each run
 * registers the running receiver and asks peers in other apps; once the init timeout has passed,
 * tracking starts unless a peer that registered earlier answered.
 */
public final class AnaSDKService extends JobService {
    private static final String TAG = "TUAnaSDKService";
    /**
     * How long peers have to answer, in ms.
     */
    static final long INIT_TIMEOUT = 10000L;

    private Runnable initTimeout = null;

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context context = getApplicationContext();
        SdkConfig.setContext(context);
        SdkRunningBroadcaster.registerReceiver(context);
        SdkRunningBroadcaster.sendRunningRequest(context);
        initTimeout = new Runnable() {
            @Override
            public void run() {
                SdkRunningBroadcaster.setInitTimeoutPassed(true);
                if (SdkRunningBroadcaster.isNoOtherSdkRunning()) {
                    LocationServiceController.start(context);
                } else {
                    DebugLog.debug(TAG, "An earlier instance is running; not starting");
                }
                jobFinished(params, false);
            }
        };
        ReceiverFlags.getHandler().postDelayed(initTimeout, INIT_TIMEOUT);
        return true;
    }

    /**
     * Called when the system stops the job before it finished: the framework stops.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        ReceiverFlags.getHandler().removeCallbacks(initTimeout);
        try {
            LocationServiceController.stop(false, true);
        } catch (TUException e) {
            SdkRunningBroadcaster.unregisterReceiver(getApplicationContext());
        }
        return false;
    }
}
