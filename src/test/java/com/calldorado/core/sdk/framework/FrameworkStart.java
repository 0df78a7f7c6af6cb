package com.calldorado.core.sdk.framework;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start: the framework in Robolectric's Android. This does only the embedding app's
 * part (schedule the job) and the host's (run the job as JobScheduler would, grant location, hand
 * one fix as Play services would), and prints what the framework did. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(FrameworkStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // The embedding app.
        DebugLog.setLogEnabled(true);
        SdkRunningBroadcaster.scheduleJob(app, AnaSDKService.class);
        System.out.println("Periodic job pending: " + SdkRunningBroadcaster.isJobPending(app, true));

        // Android: the user grants location, then JobScheduler runs the job.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Robolectric.buildService(AnaSDKService.class).create().get().onStartJob(null);
        System.out.println("Running receiver registered; peers asked: " + shadowOf(app).getBroadcastIntents().size());
        shadowOf(ReceiverFlags.getLooper()).idleFor(Duration.ofMillis(AnaSDKService.INIT_TIMEOUT));
        System.out.println("No earlier peer; tracking location: " + SdkRunningState.isRunning() + ", client connected: " + GoogleLocationService.isConnected());

        // Play services: one fix, to the callback the framework registered.
        Object service = ReflectionHelpers.getStaticField(LocationServiceController.class, "service");
        LocationCallback callback = ReflectionHelpers.getField(service, "locationCallback");
        Location fix = new Location("fused");
        fix.setLatitude(55.6761);
        fix.setLongitude(12.5683);
        fix.setAccuracy(12f);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        System.out.println("Location: " + GoogleLocationService.getRoundedLatitude() + ", " + GoogleLocationService.getRoundedLongitude() + " (accuracy " + GoogleLocationService.getAccuracy() + " m)");
        System.out.println("Stored: " + LocationStore.getStoredLocation(app));
        System.out.println("SDK state stored at the job's start: " + ConfigPreferences.getSdkState(app));
    }
}
