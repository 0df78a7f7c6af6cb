/*
 * Coordinates apps that embed the same SDK so that only the instance that registered earliest
 * keeps running. registerReceiver stamps requestTimestamp and listens for request and response
 * actions; sendRunningRequest announces that stamp, as explicit broadcasts per package from
 * Android 14 and as one implicit broadcast before that. handleBroadcast compares the stamps: if a
 * peer is earlier and initTimeoutPassed is set, this instance stops LocationServiceController,
 * cancels its job, or marks itself stopped; otherwise it answers requests with its own stamp and
 * running state. All state is static and shared across the process.
 */
package com.calldorado.core.sdk.framework;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

final class SdkRunningBroadcaster {
    /**
     * Keeps registration to one at a time and makes unregisterReceiver a no-op when nothing is
     * registered.
     */
    private static boolean receiverRegistered = false;
    private static boolean initTimeoutPassed = false;
    /**
     * Wall-clock registration time, the value compared across apps; 0 while unregistered.
     */
    private static long requestTimestamp = 0;
    /**
     * Reset to true on each registration and cleared once any earlier-started peer is seen.
     */
    private static boolean noOtherSdkRunning = true;
    /**
     * One static receiver instance, so registration and unregistration always act on the same
     * object.
     */
    private static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            handleBroadcast(context, intent);
        }
    };

    protected static void setInitTimeoutPassed(boolean initTimeoutPassed) {
        SdkRunningBroadcaster.initTimeoutPassed = initTimeoutPassed;
    }

    protected static boolean isNoOtherSdkRunning() {
        return noOtherSdkRunning;
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected static void scheduleJob(Context context, Class<?> serviceClass) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        if (jobScheduler != null) {
            jobScheduler.cancel(11195028);
            ComponentName serviceComponent = new ComponentName(context, serviceClass);
            JobInfo.Builder builder = new JobInfo.Builder(11195028, serviceComponent);
            builder.setPeriodic(900000);
            jobScheduler.schedule(builder.build());
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected static boolean isJobPending(Context context, boolean checkSelfOnly) {
        try {
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            if (jobScheduler == null) {
                return true;
            }
            JobInfo jobInfo = jobScheduler.getPendingJob(11195028);
            if (jobInfo == null) {
                return false;
            }
            if (!checkSelfOnly) {
                return true;
            }
            if (jobInfo.toString().contains(AnaSDKService.class.getName())) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected static void cancelJob(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                if (jobScheduler != null) {
                    jobScheduler.cancel(11195028);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * SdkState.update runs on every call, but registration happens only once; requestTimestamp is
     * set before registering, so incoming broadcasts always have a stamp to compare against.
     */
    protected static void registerReceiver(Context context) {
        SdkState.update();
        if (!receiverRegistered) {
            noOtherSdkRunning = true;
            IntentFilter intentFilter = new IntentFilter("REQUEST_SDK_RUNNING_ACTION");
            intentFilter.addAction("RESPONSE_SDK_RUNNING_ACTION");
            requestTimestamp = System.currentTimeMillis();
            receiverRegistered = true;
            DataConverter.registerReceiver(context, receiver, intentFilter, ReceiverFlags.getPermission(), Context.RECEIVER_EXPORTED);
        }
    }

    protected static void unregisterReceiver(Context context) {
        if (receiverRegistered) {
            // Zeroed so that responses sent later carry 0, and peers skip zero stamps in their
            // response check.
            requestTimestamp = 0;
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    /**
     * From Android 14, sends an explicit broadcast to each other package's receiver for the
     * namespaced action; earlier versions send one implicit broadcast with the plain action. Both
     * carry this package name and requestTimestamp.
     */
    protected static void sendRunningRequest(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            for (ResolveInfo info : queryRunningReceivers(context)) {
                String secondaryAppPackageName = info.activityInfo.packageName;
                if (!secondaryAppPackageName.equals(context.getPackageName())) {
                    Intent broadcastIntent = new Intent("com.runningsdk.action.REQUEST_SDK_RUNNING_ACTION");
                    broadcastIntent.setComponent(new ComponentName(secondaryAppPackageName, info.activityInfo.name));
                    broadcastIntent.putExtra("REQUEST_SDK_RUNNING_PACKAGE_EXTRA", context.getPackageName());
                    broadcastIntent.putExtra("REQUEST_SDK_RUNNING_TS_EXTRA", requestTimestamp);
                    context.sendBroadcast(broadcastIntent);
                }
            }
            return;
        }
        Intent broadcastIntent = new Intent("REQUEST_SDK_RUNNING_ACTION");
        broadcastIntent.putExtra("REQUEST_SDK_RUNNING_PACKAGE_EXTRA", context.getPackageName());
        broadcastIntent.putExtra("REQUEST_SDK_RUNNING_TS_EXTRA", requestTimestamp);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Lists every receiver declaring the namespaced request action, this app's own included, so
     * callers skip their own package.
     */
    private static List<ResolveInfo> queryRunningReceivers(Context context) {
        Intent intent = new Intent("com.runningsdk.action.REQUEST_SDK_RUNNING_ACTION", null);
        return context.getPackageManager().queryBroadcastReceivers(intent, 0);
    }

    // The instance that started earlier keeps running; a later one steps back.
    static void handleBroadcast(Context context, Intent intent) {
        // Broadcasts from this package are ignored; one with no package extra is still processed.
        if (intent.getStringExtra("REQUEST_SDK_RUNNING_PACKAGE_EXTRA") == null || !intent.getStringExtra("REQUEST_SDK_RUNNING_PACKAGE_EXTRA").equals(context.getPackageName())) {
            if (intent.getAction().equals("REQUEST_SDK_RUNNING_ACTION") || intent.getAction().equals("com.runningsdk.action.REQUEST_SDK_RUNNING_ACTION")) {
                // A missing stamp defaults to our own, which never counts as earlier.
                long otherSdkInitTime = intent.getLongExtra("REQUEST_SDK_RUNNING_TS_EXTRA", requestTimestamp);
                // A peer stamped 1,000 against our 2,000 started first, so this instance steps
                // back; an equal or later stamp leads to a reply instead. Unlike the response
                // check, there is no lower bound here, so a peer stamp of 0 counts as earlier
                // whenever ours is positive.
                if (otherSdkInitTime < requestTimestamp) {
                    noOtherSdkRunning = false;
                    // Before initTimeoutPassed is set, the peer is only recorded in
                    // noOtherSdkRunning and nothing is stopped.
                    if (initTimeoutPassed) {
                        // Steps back in whichever form this instance is in: a running service is
                        // stopped, a pending job is cancelled, and otherwise it is just marked
                        // stopped.
                        if (SdkRunningState.isRunning()) {
                            try {
                                // A TUException is swallowed; handling ends here either way.
                                LocationServiceController.stop(false, true);
                                return;
                            } catch (TUException e) {
                                return;
                            }
                        } else if (isJobPending(context, false)) {
                            cancelJob(context);
                            return;
                        } else {
                            SdkRunningState.setStopped(true);
                            return;
                        }
                    } else {
                        return;
                    }
                }
                // Reply path: this instance is equal or earlier, so it sends its stamp and running
                // state to every other package found, not only to the one that asked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    for (ResolveInfo info : queryRunningReceivers(context)) {
                        String packageName = info.activityInfo.packageName;
                        if (!packageName.equals(context.getPackageName())) {
                            Intent responseIntent = new Intent("com.runningsdk.action.RESPONSE_SDK_RUNNING_ACTION");
                            responseIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                            responseIntent.putExtra("REQUEST_SDK_RUNNING_PACKAGE_EXTRA", context.getPackageName());
                            responseIntent.putExtra("REQUEST_SDK_RUNNING_TS_EXTRA", requestTimestamp);
                            responseIntent.putExtra("REQUEST_SDK_RUNNING_IS_RUNNING_EXTRA", SdkRunningState.isRunning());
                            context.sendBroadcast(responseIntent);
                        }
                    }
                    return;
                }
                Intent responseIntent = new Intent("RESPONSE_SDK_RUNNING_ACTION");
                responseIntent.putExtra("REQUEST_SDK_RUNNING_PACKAGE_EXTRA", context.getPackageName());
                responseIntent.putExtra("REQUEST_SDK_RUNNING_TS_EXTRA", requestTimestamp);
                responseIntent.putExtra("REQUEST_SDK_RUNNING_IS_RUNNING_EXTRA", SdkRunningState.isRunning());
                context.sendBroadcast(responseIntent);
                return;
            }
            if (intent.getAction().equals("RESPONSE_SDK_RUNNING_ACTION") || intent.getAction().equals("com.runningsdk.action.RESPONSE_SDK_RUNNING_ACTION")) {
                long otherSdkInitTime = intent.getLongExtra("REQUEST_SDK_RUNNING_TS_EXTRA", requestTimestamp);
                // Responses with a zero stamp are skipped, as are stamps that are not earlier than
                // ours.
                if (otherSdkInitTime > 0 && otherSdkInitTime < requestTimestamp) {
                    noOtherSdkRunning = false;
                    if (initTimeoutPassed) {
                        if (SdkRunningState.isRunning()) {
                            try {
                                LocationServiceController.stop(false, true);
                                return;
                            } catch (TUException e) {
                                return;
                            }
                        } else if (isJobPending(context, false)) {
                            cancelJob(context);
                            return;
                        } else {
                            SdkRunningState.setStopped(true);
                            return;
                        }
                    }
                    return;
                }
                return;
            }
        }
    }

    private static SdkRunningListener listener = null;

    protected static void setListener(SdkRunningListener listener) {
        SdkRunningBroadcaster.listener = listener;
    }

    protected static SdkRunningListener getListener() {
        return listener;
    }

    /**
     * Callbacks for the stages of the running check: a request, a response, the running result and
     * a timeout.
     */
    public interface SdkRunningListener {
        void onRequestReceived();

        void onResponseReceived();

        void onSdkRunning(boolean running);

        void onTimeout();
    }
}
