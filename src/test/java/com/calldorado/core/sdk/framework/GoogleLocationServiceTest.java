/*
 * Drives the location service the way the framework does and checks what each location reading
 * leaves behind: the static getters, the stored JSON, the running state and local broadcasts on
 * the "tusdk_10" action. Each test starts the service through the controller, takes the
 * LocationCallback it registered with Play services by reflection, and feeds readings straight
 * into that callback. The service keeps its state in static fields that outlive a test, so setUp
 * clears them and the shared settings first. After each callback the main looper is idled, so work
 * posted there, such as the local broadcast, has run before anything is asserted.
 */
package com.calldorado.core.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GoogleLocationServiceTest {
    private Application app;
    /**
     * Keeps the action of every local broadcast in arrival order, so a test can tell one broadcast
     * from two.
     */
    private final ArrayList<String> broadcasts = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkConfig.setContext(app);
        // Settings and the service's fix are process-wide; each test starts from the defaults.
        SdkConfig settings = SdkConfig.getSettings();
        settings.locationPrecision = -1;
        settings.locationFilter = new ArrayList<Double[]>();
        // With a test delta of 0 the broadcast gap is the bare 899000 ms measured further down.
        settings.locationTestDelta = 0;
        ReflectionHelpers.setStaticField(LocationServiceController.class, "service", null);
        // Every coordinate and the accuracy start at the error value, which is why hasLocation is
        // false before any reading arrives.
        for (String field : new String[]{"roundedLatitude", "roundedLongitude", "latitude", "longitude", "accuracy"}) {
            ReflectionHelpers.setStaticField(GoogleLocationService.class, field, (double) ErrorLimits.errorValue());
        }
        // Zeroed so that each test's broadcast timing starts from the same point, not from an
        // earlier test's broadcast.
        ReflectionHelpers.setStaticField(GoogleLocationService.class, "lastBroadcastTime", 0L);
        // Without this, a mock reading from an earlier test could still make nearby readings be
        // dropped.
        ReflectionHelpers.setStaticField(GoogleLocationService.class, "referenceLocation", null);
        ReflectionHelpers.setStaticField(GoogleLocationService.class, "lastLocation", null);
        GoogleLocationService.resetLocationAvailability();
        // Registered on LocalBroadcastManager, so only in-process broadcasts are counted; the
        // filter admits the one action the service sends.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("tusdk_10"));
    }

    /** Starts through the controller, as the framework does, and returns the callback registered with Play services. */
    private LocationCallback start() {
        LocationServiceController.start(app);
        // The controller's start work runs on the ReceiverFlags looper; idling it lets the service
        // build its client and register its callback before the field is read.
        shadowOf(ReceiverFlags.getLooper()).idle();
        Object service = ReflectionHelpers.getStaticField(LocationServiceController.class, "service");
        // This is the same callback object Play services would call, so invoking it stands in for
        // real updates.
        return ReflectionHelpers.getField(service, "locationCallback");
    }

    private LocationCallback startWithPermission() {
        // Both permissions are granted so the service takes the path that requests updates rather
        // than the stored-location path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        return start();
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        // A fixed 10 m accuracy gives the baseline that the rounding test adds its distance to.
        location.setAccuracy(10f);
        return location;
    }

    private static Location mockFix(double lat, double lng) {
        Location location = fix(lat, lng);
        // The mock flag is what makes the service treat this reading as a reference instead of
        // storing it.
        location.setMock(true);
        return location;
    }

    private static void deliver(LocationCallback callback, Location location) {
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        // Idling here runs the broadcast and any other main-thread work that the callback posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startCreatesTheFusedClientAndRuns() {
        startWithPermission();
        Object service = ReflectionHelpers.getStaticField(LocationServiceController.class, "service");
        assertNotNull(ReflectionHelpers.getField(service, "fusedClient"));
        assertTrue(GoogleLocationService.isConnected());
        assertTrue(SdkRunningState.isRunning());
    }

    @Test
    public void fixIsStoredReportedAndBroadcastOnceTheIntervalPassed() throws Exception {
        LocationCallback callback = startWithPermission();
        deliver(callback, fix(55.5, 12.5));
        assertEquals(55.5, GoogleLocationService.getRoundedLatitude(), 0);
        assertEquals(12.5, GoogleLocationService.getRoundedLongitude(), 0);
        assertEquals(10.0, GoogleLocationService.getAccuracy(), 0);
        assertEquals(55.5, new org.json.JSONObject(LocationStore.getStoredLocation(app)).getDouble("lastKnownLat"), 0);
        assertTrue(broadcasts.isEmpty());

        // 900000 ms is past the 899000 ms minimum gap shown in the broadcast timing test, so the
        // next reading broadcasts.
        ShadowSystemClock.advanceBy(Duration.ofMillis(900000));
        deliver(callback, fix(55.6, 12.5));
        assertEquals(Collections.singletonList("tusdk_10"), broadcasts);
        assertTrue("no filter, nothing stops", SdkRunningState.isRunning());

        // The two static LocationAvailability instances read by reflection map to availability
        // codes 2 ("zzb") and 1 ("zza").
        callback.onLocationAvailability((LocationAvailability) ReflectionHelpers.getStaticField(LocationAvailability.class, "zzb"));
        assertEquals(2, GoogleLocationService.getLocationAvailability());
        callback.onLocationAvailability((LocationAvailability) ReflectionHelpers.getStaticField(LocationAvailability.class, "zza"));
        assertEquals(1, GoogleLocationService.getLocationAvailability());
    }

    @Test
    public void fixOutsideTheFilterStopsTheService() {
        // A single filter box; a reading at latitude 55.0, longitude 12.0 lies inside it and one
        // at latitude 40.0 lies outside.
        SdkConfig.getSettings().locationFilter.add(new Double[]{50.0, 10.0, 60.0, 15.0});
        LocationCallback callback = startWithPermission();
        deliver(callback, fix(55.0, 12.0));
        assertTrue(SdkRunningState.isRunning());
        deliver(callback, fix(40.0, 12.0));
        assertFalse(SdkRunningState.isRunning());
        assertFalse(GoogleLocationService.isConnected());
        // Later fixes are dropped until the next start.
        deliver(callback, fix(55.0, 12.0));
        // The reading that stopped the service is still the stored one; the later reading inside
        // the box changes nothing.
        assertEquals(40.0, GoogleLocationService.getRoundedLatitude(), 0);
    }

    @Test
    public void withoutPermissionTheStoredLocationIsRestoredAndFiltered() {
        // Latitude 40.0, longitude 12.0 and accuracy 20.0 are the values checked after the restore
        // below.
        LocationStore.saveLocation(40.0, 12.0, 5.0, 1.0, 90.0, 20.0, 3.0, 1000L, 2000L);
        // Background access alone is no location permission, and the app's state does not mask the code.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        start();
        // Code 3 marks the case where no location permission is held and the stored location is
        // used instead.
        assertEquals(3, GoogleLocationService.getLocationAvailability());
        assertEquals(40.0, GoogleLocationService.getRoundedLatitude(), 0);
        assertEquals(20.0, GoogleLocationService.getAccuracy(), 0);
        assertTrue(SdkRunningState.isRunning());

        SdkConfig.getSettings().locationFilter.add(new Double[]{50.0, 10.0, 60.0, 15.0});
        // Restarting with a box that excludes latitude 40.0 stops the SDK at once, so the restored
        // location passes through the same filter as live readings.
        start();
        assertFalse(SdkRunningState.isRunning());
    }

    @Test
    public void stopRemovesTheUpdates() throws TUException {
        startWithPermission();
        LocationServiceController.stop(false, false);
        assertFalse(SdkRunningState.isRunning());
        assertFalse(GoogleLocationService.isConnected());
    }

    @Test
    public void playServicesVersionIsReadFromThePackage() {
        // With no Play services package installed the version is -1; once installed, the long
        // version code comes back unchanged as an int.
        assertEquals(-1, GoogleLocationService.getPlayServicesVersion(app));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.setLongVersionCode(243530000L);
        shadowOf(app.getPackageManager()).installPackage(info);
        assertEquals(243530000, GoogleLocationService.getPlayServicesVersion(app));
    }

    @Test
    public void mockFixIsAReferenceAndDropsFiveNearbyFixes() {
        LocationCallback callback = startWithPermission();
        deliver(callback, mockFix(55.0, 12.0));
        assertFalse("a mock fix is not stored", GoogleLocationService.hasLocation());
        // Readings 0.001 degree of latitude (about 111 m) from the mock reference are dropped five
        // times in a row.
        for (int i = 0; i < 5; i++) {
            deliver(callback, fix(55.001, 12.0));
            assertFalse(GoogleLocationService.hasLocation());
        }
        // The sixth nearby reading is accepted and the reference is cleared.
        deliver(callback, fix(55.001, 12.0));
        assertEquals(55.001, GoogleLocationService.getRoundedLatitude(), 0);
        // The reference is cleared: the next nearby fix is taken at once.
        deliver(callback, fix(55.002, 12.0));
        assertEquals(55.002, GoogleLocationService.getRoundedLatitude(), 0);
    }

    @Test
    public void farFixIsTakenDespiteTheReference() {
        LocationCallback callback = startWithPermission();
        deliver(callback, mockFix(55.0, 12.0));
        // One degree of latitude is about 111 km, far enough that the reference does not drop this
        // reading.
        deliver(callback, fix(56.0, 12.0));
        assertEquals(56.0, GoogleLocationService.getRoundedLatitude(), 0);
    }

    @Test
    public void broadcastWaitsForTheIntervalLessOneSecondAndForTestDelay() {
        LocationCallback callback = startWithPermission();
        deliver(callback, fix(55.0, 12.0));
        // 898999 ms is one millisecond short of 900000 ms less one second, so no broadcast yet;
        // one more millisecond reaches the gap.
        ShadowSystemClock.advanceBy(Duration.ofMillis(898999));
        deliver(callback, fix(55.0, 12.0));
        assertTrue(broadcasts.isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        deliver(callback, fix(55.0, 12.0));
        assertEquals(1, broadcasts.size());

        // With a test delta of 1000 and the service restarted, a gap of 1000999 ms is still too
        // short and 1001999 ms is enough.
        SdkConfig.getSettings().locationTestDelta = 1000;
        callback = start();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000999));
        deliver(callback, fix(55.0, 12.0));
        assertEquals(1, broadcasts.size());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        deliver(callback, fix(55.0, 12.0));
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void coordinatesAreRoundedAndTheRoundingAddedToAccuracy() {
        SdkConfig.getSettings().locationPrecision = 3;
        LocationCallback callback = startWithPermission();
        // With precision 3, 12.3455 rounds to 12.346 and -12.3455 to -12.346, the half going away
        // from zero on both signs.
        deliver(callback, fix(12.3455, -12.3455));
        assertEquals(12.346, GoogleLocationService.getRoundedLatitude(), 0);
        assertEquals(-12.346, GoogleLocationService.getRoundedLongitude(), 0);
        float[] distance = new float[1];
        Location.distanceBetween(12.3455, -12.3455, 12.346, -12.346, distance);
        // The reported accuracy is the 10 m of the reading plus the distance between the raw and
        // the rounded point.
        assertEquals(10.0 + distance[0], GoogleLocationService.getAccuracy(), 1e-6);
    }

    @Test
    public void aMissingCoordinateStillCountsAsALocation() {
        assertFalse(GoogleLocationService.hasLocation());
        LocationCallback callback = startWithPermission();
        // Latitude 95.0 is out of range, so it is stored as the missing value, yet hasLocation
        // still reports a location.
        deliver(callback, fix(95.0, 12.0));
        assertEquals(ErrorLimits.missingValue(), GoogleLocationService.getRoundedLatitude(), 0);
        assertTrue(GoogleLocationService.hasLocation());
    }
}
