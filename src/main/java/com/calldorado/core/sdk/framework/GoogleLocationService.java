/*
 * Tracks the device location through Google Play services and publishes the latest fix in static
 * fields that the rest of the SDK reads. start records the intervals, distance and priority and
 * checks location permission. It then builds either a fused provider client, reached by
 * reflection, or a GoogleApiClient, and asks for the last location, the availability and periodic
 * updates. Every fix goes through onLocationChanged under locationLock, which filters mock and
 * near-repeat fixes, rounds the coordinates, saves them to LocationStore, stops the service when
 * outside the location filter, and broadcasts a change once the chosen interval has passed.
 * Without permission, restoreStaleLocation publishes the stored JSON fix instead.
 */
package com.calldorado.core.sdk.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for its own GoogleApiClient connection events. Each instance holds its clients and
 * settings, while the last fix, the flags and the broadcast time are static and shared by all
 * instances.
 */
final class GoogleLocationService<T> implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    // T is the FusedLocationProviderClient, which is only accessed through reflection

    private static final String TAG = "TUGoogleLocationService";
    /**
     * Set by start and used to build the clients, to send broadcasts, and as the Activity that
     * starts a resolution after a failed connection.
     */
    private Context context = null;

    private GoogleApiClient apiClient = null;

    /**
     * setupClient reconfigures this request on every start from activeInterval, passiveInterval,
     * minDistance and priority.
     */
    private LocationRequest locationRequest = new LocationRequest();

    /**
     * Used only on the GoogleApiClient path, so updates are requested once per connected client
     * and removeUpdates tears down only a client that was requesting.
     */
    private boolean requestingUpdates = false;
    private T fusedClient = null;

    /**
     * These are defaults until start overwrites them: metres between updates, then milliseconds
     * for the fastest interval and the regular interval.
     */
    private long minDistance = 20L;
    private long passiveInterval = 10000L;
    private long activeInterval = 900000L;

    /**
     * Counts real fixes dropped near referenceLocation after a mock fix; each mock fix resets it
     * to zero.
     */
    private int sameLocationCount = 0;

    /**
     * The rounded coordinates are what gets published and stored; the unrounded ones are kept so
     * onLocationChanged can add the rounding distance to accuracy.
     */
    private static double roundedLatitude;
    private static double latitude;
    private static double roundedLongitude;
    private static double longitude;
    private static double altitude;
    private static double speed;
    private static double bearing;
    private static double accuracy;
    /**
     * Filled once by getFusedClientClass, so Class.forName runs only on the first reflective call.
     */
    private static Class<?> fusedClientClass = null;
    private static double verticalAccuracy;
    /**
     * starting is true from start until a client is ready or the connection fails; connected
     * tracks whether a client can deliver updates.
     */
    private static boolean starting = false;
    private static boolean connected = false;
    /**
     * Time of the last fix counted as new; getLocationAge prefers the wall-clock millis and falls
     * back to the elapsed-realtime nanos when no wall-clock time was recorded, as with a stored
     * fix lacking that key.
     */
    private static long locationElapsedNanos = 0;
    private static long locationTimeMillis = 0;

    /**
     * Set to 1 or 2 from LocationAvailability, to 3 when only a stored fix is used, and back to 0
     * by resetLocationAvailability.
     */
    private static int locationAvailability = 0;
    /**
     * Once true, onLocationChanged ignores every fix until the next start clears it.
     */
    static boolean outOfRange = false;
    /**
     * The last mock fix; while it is set, real fixes within 500 m of it are dropped.
     */
    private static Location referenceLocation = null;
    private LocationPriority priority = LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY;

    /**
     * Created once and reused; it runs Task success listeners by posting them to the front of the
     * ReceiverFlags queue.
     */
    private Executor executor = null;

    static
    {
        // Every published value starts as the error value, so hasLocation stays false until a fix
        // or stored location arrives.
        roundedLatitude = ErrorLimits.errorValue();

        latitude = ErrorLimits.errorValue();
        roundedLongitude = ErrorLimits.errorValue();
        longitude = ErrorLimits.errorValue();
        accuracy = ErrorLimits.errorValue();
        altitude = ErrorLimits.errorValue();
        speed = ErrorLimits.errorValue();
        bearing = ErrorLimits.errorValue();

        verticalAccuracy = ErrorLimits.errorValue();
    } 


    static boolean isConnected() {
        return connected;
    }

    static boolean isStarting() {
        return starting;
    }

    static double getRoundedLatitude() {
        return roundedLatitude;
    }

    static double getRoundedLongitude() {
        return roundedLongitude;
    }

    static double getAltitude() {
        return altitude;
    }

    static double getAccuracy() {
        return accuracy;
    }

    static double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    /**
     * Returns whole seconds since the last new fix. For example, locationTimeMillis set 60,500 ms
     * ago gives 60. The nanos path divides by 1e9 instead, and a negative age, such as after the
     * wall clock moves back, becomes the error value.
     */
    static int getLocationAge() {

        int locationAge;

        if (locationTimeMillis > 0) {

            locationAge = (int) ((System.currentTimeMillis() - locationTimeMillis) / 1000);

        } else {

            locationAge = (int) ((SystemClock.elapsedRealtimeNanos() - locationElapsedNanos) / 1000000000);

        }
        if (locationAge < 0) {
            locationAge = ErrorLimits.errorValue();
        }

        return locationAge;
    }

    static int getLocationAvailability() {
        // In the background without background location permission it reports 3, whatever the
        // stored value is.
        if (AppState.isInBackground() && !DataConverter.hasBackgroundLocationPermission(SdkConfig.getContext())) {
            return 3;
        }
        return locationAvailability;
    }

    static String getLocationString() {
        // Formats only speed and bearing, for example "[1.5,90.0]".
        return "[" + speed + "," + bearing + "]";
    }

    static boolean isValidLocation(Location location) {
        return isValidCoordinate(location.getLatitude(), location.getLongitude());
    }

    static boolean isValidCoordinate(double lat, double lng) {
        // The bounds are inclusive, so the poles and ±180 pass.
        return lat >= -90.0 && lat <= 90.0 && lng >= -180.0 && lng <= 180.0;
    }

    static boolean isWithinBounds(final Location location, final double swLat, final double swLon, final double neLat, final double neLon) {
        // The box runs from the south-west corner to the north-east corner, inclusive on all
        // sides; when swLon is greater than neLon, no longitude satisfies both tests.
        return swLat <= location.getLatitude() && location.getLatitude() <= neLat && swLon <= location.getLongitude() && location.getLongitude() <= neLon;
    }

    static void resetLocationAvailability() {
        locationAvailability = 0;
    }

    final void start(Context context, long updateDistanceInMeters, long updateTimeActive, long updateTimePassive, LocationPriority locationType, boolean runTestsOnPassiveLocationUpdate, int locationTestDelta) {
        // starting is set first so isStarting reports true during setup; outOfRange is cleared so
        // a new start accepts fixes again.
        starting = true;
        outOfRange = false;
        try {
            this.context = context;
            // Existing updates stop before the settings change; the fused client object itself is
            // kept and reused by setupClient.
            if (fusedClient != null || apiClient != null) {
                removeUpdates();
            }
            passiveInterval = updateTimePassive;
            activeInterval = updateTimeActive;
            minDistance = updateDistanceInMeters;
            priority = locationType;
            runTestsOnPassive = runTestsOnPassiveLocationUpdate;
            testDelay = locationTestDelta;

            // Without location permission, the stored fix is published and availability is marked
            // 3, and no client is built.
            if (!DataConverter.hasLocationPermission(context)) {
                DebugLog.log(LogLevel.INFO.level, TAG, "No Location permissions enabled.", null);
                restoreStaleLocation();
                return;
            }
            setupClient();
            // The path is fixed per build by a constant of the linked Play services library. At or
            // above 11717000 the fused client is used; below it, GoogleApiClient is used and
            // updates start from onConnected, or at once when the client is still connected.
            if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 11717000) {
                requestUpdates();
            } else if (!connected && apiClient != null) {
                apiClient.connect();
            } else if (apiClient != null) {
                requestUpdates();
            }
        } catch (Exception e) {
            DebugLog.log(LogLevel.ERROR.level, TAG, "Failed connect to Google Play Services", e);
        }
    }

    private void setupClient() {
        // Runs under the static lock, so client creation and the connected flag are changed by one
        // thread at a time.
        synchronized (lock) {
            try {
                if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 11717000) {
                    if (fusedClient == null) {
                        fusedClient = createFusedClient();
                    }
                    starting = false;
                    // On the fused path, connected becomes true as soon as setup runs, even when
                    // createFusedClient returned null; requestUpdates then returns early.
                    connected = true;
                } else {
                    if (apiClient == null) {
                        connected = false;
                        apiClient = new GoogleApiClient.Builder(context)
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .addApi(LocationServices.API)
                                .setHandler(ReceiverFlags.getHandler())
                                .build();
                    } else {
                        // An existing client is reused, and connected mirrors its real state, so
                        // start chooses between connect() and requestUpdates.
                        connected = apiClient.isConnected();
                    }
                }
                if (locationRequest == null) {
                    locationRequest = new LocationRequest();
                }
                // For example, the defaults give a 900,000 ms interval, a 10,000 ms fastest
                // interval and 20 m displacement.
                locationRequest.setInterval(activeInterval);
                locationRequest.setFastestInterval(passiveInterval);
                locationRequest.setSmallestDisplacement(minDistance);
                locationRequest.setPriority(priority.getValue());
            } catch (Exception e) {
                DebugLog.log(LogLevel.WARNING.level, TAG, "Failed to retrieve Google Play Service client", e);
                // Any failure during setup leaves connected false.
                connected = false;
            }
        }
    }

    @Deprecated
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        // Clears the published rounded fix, altitude, accuracy, speed and bearing, so hasLocation
        // turns false; the unrounded coordinates and vertical accuracy keep their old values.
        DebugLog.log(LogLevel.INFO.level, TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode(), null);
        starting = false;

        roundedLatitude = ErrorLimits.errorValue();
        roundedLongitude = ErrorLimits.errorValue();
        altitude = ErrorLimits.errorValue();
        accuracy = ErrorLimits.errorValue();
        speed = ErrorLimits.errorValue();
        bearing = ErrorLimits.errorValue();

        if (connectionResult.hasResolution()) {
            try {
                // A resolution can start only from an Activity context; otherwise the failure is
                // just logged.
                if (context instanceof Activity) {
                    DebugLog.log(LogLevel.INFO.level, TAG, "Failed but starting resolution", null);
                    connectionResult.startResolutionForResult((Activity) context, 9000);
                } else {
                    DebugLog.log(LogLevel.INFO.level, TAG, "Failed and not starting resolution", null);
                }
            } catch (Exception e) {
                DebugLog.log(LogLevel.INFO.level, TAG, "Failed and error trying to find resolution:", e);
            }
        } else {
            DebugLog.log(LogLevel.INFO.level, TAG, "Failed and no resolution.", null);
        }
    }

    @Deprecated
    public final void onConnected(Bundle bundle) {
        try {
            // A callback that arrives after removeUpdates has discarded the client is ignored.
            if (apiClient == null) {
                return;
            }

            starting = false;
            connected = true;

            Intent locationServiceConnectedIntent = new Intent();
            locationServiceConnectedIntent.setAction("tusdk_11");
            // Announces the connection by broadcast before updates are requested.
            BroadcastHelper.getInstance(context).sendBroadcast(locationServiceConnectedIntent);

            requestUpdates();
        } catch (Exception e) {
            DebugLog.log(LogLevel.WARNING.level, TAG, "Error in GooglePlay onConnected: " + e.getMessage(), e);
        }
    }

    @Deprecated
    public final void onConnectionSuspended(int cause) {
        // Reconnects at once; onConnected then reads the last location again, but since
        // requestingUpdates stays true, the update request is not repeated.
        connected = false;
        if (apiClient != null) apiClient.connect();
    }

    @SuppressLint("MissingPermission")
    private void requestUpdates() {
        try {
            // Uses the caller's Looper when it has one, otherwise the ReceiverFlags looper; with
            // neither, only the last location is read and no periodic updates are requested.
            Looper looper = Looper.myLooper();
            if (looper == null) {
                looper = ReceiverFlags.getLooper();
            }
            if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < 11717000) {
                // The last known location goes through the same filtering as periodic fixes;
                // onLocationChanged drops a null result.
                onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(apiClient));
                if (connected && !requestingUpdates && looper != null) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationCallback, looper);
                    requestingUpdates = true;
                }
            } else {
                if (fusedClient == null) {
                    return;
                }
                if (executor == null) {
                    executor = new Executor() {
                        @Override
                        public void execute(Runnable runnable) {
                            try {
                                // A failure to post is logged and that listener never runs.
                                ReceiverFlags.postTaskAtFrontOfQueue(runnable);
                            } catch (Exception e) {
                                DebugLog.log(LogLevel.ERROR.level, TAG, "Error getting last location: " + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + ", " + e.getMessage(), e);
                            }
                        }
                    };
                }
                getLastLocationTask(fusedClient).addOnSuccessListener(executor, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        onLocationChanged(location);
                    }
                });
                getLocationAvailabilityTask(fusedClient).addOnSuccessListener(executor, new OnSuccessListener<LocationAvailability>() {
                    @Override
                    public void onSuccess(LocationAvailability availability) {
                        // Same mapping as the callback: 1 when available, 2 when not.
                        locationAvailability = availability.isLocationAvailable() ? 1 : 2;
                        DebugLog.log(LogLevel.DEBUG.level, TAG, "Location up to date = " + locationAvailability, null);
                    }
                });
                if (looper == null) {
                    return;
                }
                requestFusedUpdates(fusedClient, locationRequest, locationCallback, looper);
            }
        } catch (Exception e) {
            DebugLog.log(LogLevel.ERROR.level, TAG, "Error start location updates: " + e.getMessage(), e);
        }
    }

    /**
     * Stops updates before start changes settings or when the service stops; afterwards connected
     * is false unless an exception comes first.
     */
    final void removeUpdates() {
        try {
            if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 11717000) {
                if (fusedClient != null) {
                    removeFusedUpdates(fusedClient, locationCallback);
                }
            } else if (connected && requestingUpdates) {
                // The legacy client is disconnected and discarded only when it was connected and
                // requesting, so the next setupClient builds a new one.
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationCallback);
                apiClient.disconnect();
                apiClient = null;
                requestingUpdates = false;
            }
            connected = false;
        } catch (Exception e) {
            DebugLog.log(LogLevel.WARNING.level, TAG, "Error remove location updates: " + e.getMessage(), e);
        }
    }

    /**
     * A single callback instance serves both paths; removal must pass this same instance.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(final LocationResult locationResult) {
            onLocationChanged(locationResult.getLastLocation());
        }

        public void onLocationAvailability(LocationAvailability availability) {
            locationAvailability = availability.isLocationAvailable() ? 1 : 2;
            DebugLog.log(LogLevel.DEBUG.level, TAG, "Location up to date = " + locationAvailability, null);
        }
    };

    /**
     * lock guards client setup; locationLock makes fixes from the last-location tasks and the
     * update callback run one at a time.
     */
    private static final Object lock = new Object();
    private static final Object locationLock = new Object();

    private static Location lastLocation = null;
    private static float lastAccuracy = 0;
    /**
     * Elapsed-realtime millis of the last broadcast; 0 means no baseline yet. It is static, so it
     * survives later start calls.
     */
    private static long lastBroadcastTime = 0;

    /**
     * Chosen in start; it picks whether passiveInterval or activeInterval gates broadcasts.
     */
    private boolean runTestsOnPassive = false;

    /**
     * Extra minimum gap in seconds between broadcasts; 0 disables it.
     */
    private int testDelay = 0;

    private void onLocationChanged(Location location) {
        synchronized (locationLock) {
            if (outOfRange) return;
            try {
                if (location == null) {
                    return;
                }

                // On API 18 and above, a mock fix is not published; it becomes the reference and
                // restarts the count.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && location.isFromMockProvider()) {
                    referenceLocation = location;
                    sameLocationCount= 0;
                    return;
                }

                if (referenceLocation != null) {
                    // Example: after a mock fix, the next five real fixes within 500 m raise the
                    // count from 1 to 5 and are dropped; the sixth clears the reference and is
                    // processed. A fix 500 m or more away is processed at once and leaves the
                    // reference set.
                    if (location.distanceTo(referenceLocation) < 500) {
                        if (sameLocationCount < 5) {
                            sameLocationCount++;
                            return;
                        }
                        referenceLocation = null;
                    }
                }

                // Taken before processing so the broadcast gate measures from the arrival of this
                // fix.
                long locationBroadcastTime = SystemClock.elapsedRealtime();

                // Lat
                if (location.getLatitude() >= -90.0 && location.getLatitude() <= 90.0) {
                    latitude = location.getLatitude();
                    // A locationPrecision of zero or more is a number of decimal places, so
                    // precision 3 turns 52.37654 into 52.377; a negative precision publishes the
                    // raw value.
                    roundedLatitude = SdkConfig.getSettings().locationPrecision >= 0 ? roundToDecimals(latitude) : latitude;
                } else {
                    latitude = ErrorLimits.missingValue();
                    roundedLatitude = ErrorLimits.missingValue();
                }

                // Lon
                if (location.getLongitude() >= -180.0 && location.getLongitude() <= 180.0) {
                    longitude = location.getLongitude();
                    roundedLongitude = SdkConfig.getSettings().locationPrecision >= 0 ? roundToDecimals(longitude) : longitude;
                } else {
                    longitude = ErrorLimits.missingValue();
                    roundedLongitude = ErrorLimits.missingValue();
                }

                // Alt
                if (location.hasAltitude()) {
                    altitude = location.getAltitude();
                } else {
                    altitude = ErrorLimits.missingValue();
                }

                // Speed
                if (location.hasSpeed()) {
                    speed = location.getSpeed();
                    // A NaN speed from the fix is published as the error value instead.
                    speed = Double.isNaN(speed) ? ErrorLimits.errorValue() : speed;
                } else {
                    speed = ErrorLimits.missingValue();
                }

                // Bearing
                if (location.hasBearing()) {
                    bearing = location.getBearing();
                    bearing = Double.isNaN(bearing) ? ErrorLimits.errorValue() : bearing;
                } else {
                    bearing = ErrorLimits.missingValue();
                }

                // Accuracy
                if (location.hasAccuracy()) {
                    double newAccuracy = location.getAccuracy();
                    // A negative accuracy becomes the error value, and the accuracy >= 0 test
                    // below then skips the rounding delta.
                    accuracy = newAccuracy >= 0 ? newAccuracy : ErrorLimits.errorValue();

                    // Add delta if we have both rounded and non rounded
                    if (SdkConfig.getSettings().locationPrecision >= 0 && accuracy >= 0 && hasLocation() && roundedLatitude != ErrorLimits.missingValue() && roundedLongitude != ErrorLimits.missingValue()) {

                        Location actualLocation = new Location("Actual Loc");
                        actualLocation.setLatitude(latitude);
                        actualLocation.setLongitude(longitude);

                        Location roundedLocation = new Location("Rounded Loc");
                        roundedLocation.setLatitude(roundedLatitude);
                        roundedLocation.setLongitude(roundedLongitude);

                        accuracy += actualLocation.distanceTo(roundedLocation);
                    }
                } else {
                    accuracy = ErrorLimits.missingValue();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // verticalAccuracy
                    if (location.hasVerticalAccuracy()) {
                        verticalAccuracy = location.getVerticalAccuracyMeters();
                        // A zero or NaN vertical accuracy becomes the error value; a fix without
                        // vertical accuracy keeps the previous value.
                        verticalAccuracy = (verticalAccuracy == 0 || Double.isNaN(verticalAccuracy)) ? ErrorLimits.errorValue() : verticalAccuracy;
                    }
                }

                // The timestamps advance only when location is reported available, on the first
                // fix, or when the fix moved at all; otherwise the age reported by getLocationAge
                // keeps growing.
                if (locationAvailability == 1 || lastLocation == null || location.distanceTo(lastLocation) > 0) {
                    locationElapsedNanos = location.getElapsedRealtimeNanos();
                    locationTimeMillis = System.currentTimeMillis();
                }

                // Every accepted fix is stored before the filter check and the broadcast gate.
                LocationStore.saveLocation(roundedLatitude, roundedLongitude, altitude, speed, bearing, accuracy, verticalAccuracy, locationElapsedNanos, locationTimeMillis);

                lastLocation = location;

                // Check if the location is outside the configured location filter
                if (isOutOfRange()) {
                    DebugLog.debug(TAG, "STOP - Location NOT IN RANGE");
                    outOfRange = true;
                    LocationServiceController.stop(false, true);
                    return;
                }

                long updateInterval = runTestsOnPassive ? passiveInterval : activeInterval;

                // The first fix after process start only sets the baseline and sends no broadcast.
                if (lastBroadcastTime == 0) {
                    lastBroadcastTime = locationBroadcastTime;
                    return;
                }

                // The gate allows 1000 ms of slack: with updateInterval 900,000, a broadcast needs
                // at least 899,000 ms since the last. A testDelay of 1000 then also requires more
                // than 1000 whole seconds, i.e. at least 1,001,000 ms.
                boolean doTests = locationBroadcastTime - lastBroadcastTime >= updateInterval - 1000;

                if (doTests && testDelay > 0) {
                    doTests = (locationBroadcastTime - lastBroadcastTime) / 1000 > testDelay;
                }

                if (!doTests) return;

                // The baseline moves only when a broadcast is actually sent.
                lastBroadcastTime = locationBroadcastTime;

                Intent locationChangedIntent = new Intent();
                locationChangedIntent.setAction("tusdk_10");
                BroadcastHelper.getInstance(context).sendBroadcast(locationChangedIntent);
            } catch (Exception e) {
                DebugLog.log(LogLevel.WARNING.level, TAG, "Error during updating location: " + e.getMessage(), e);
            }
        }
    }

    private static boolean isOutOfRange() throws TUException {
        // Reports out of range only when a fix exists and the filter check rejects it; exceptions
        // from the filter check reach the caller.
        if (!hasLocation() || DataConverter.isInLocationFilter(SdkConfig.getSettings().locationFilter, false)) {
            return false;
        } else {
            return true;
        }
    }

    private static double roundToDecimals(double input) {
        try {
            // valueOf goes through the decimal string of the double, and HALF_UP rounds 1.2345 at
            // scale 3 to 1.235; any exception, such as a NaN input, returns the input unchanged.
            BigDecimal bigDecimal = BigDecimal.valueOf(input);
            return bigDecimal.setScale(SdkConfig.getSettings().locationPrecision, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            return input;
        }
    }

    static boolean hasLocation() {
        // True once both rounded coordinates differ from the error value set at class load and
        // after a failed connection.
        return roundedLatitude != ErrorLimits.errorValue() && roundedLongitude != ErrorLimits.errorValue();
    }

    static int getPlayServicesVersion(Context context) {
        int result;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Reads the installed Play services package version; on API 28 and above the long
                // code is cast to int, and -1 is returned when the lookup fails.
                result = (int) context.getPackageManager().getPackageInfo("com.google.android.gms", 0).getLongVersionCode();
            } else {
                result = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
            }
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    static Location getLastKnownLocation() {
        // Builds a new Location carrying only the published rounded coordinates; altitude,
        // accuracy and time are not set.
        Location lastKnown = new Location("");
        lastKnown.setLatitude(roundedLatitude);
        lastKnown.setLongitude(roundedLongitude);
        return lastKnown;
    }

    static void restoreStaleLocation() {
        // Marks availability 3, loads the stored fix if there is one, then applies the location
        // filter as onLocationChanged does.
        locationAvailability = 3;
        String lastLocation = LocationStore.getStoredLocation(SdkConfig.getContext());
        if (lastLocation != null) {
            loadStoredLocation(lastLocation);
        }
        try {
            if (isOutOfRange()) {
                DebugLog.debug(TAG, "STOP - Location NOT IN RANGE");
                outOfRange = true;
                LocationServiceController.stop(false, true);
            }
        } catch (TUException e) {
            DebugLog.log(LogLevel.WARNING.level, TAG, "Error during stopping location on location filter: " + e.getMessage(), e);
        }
    }

    private static void loadStoredLocation(String storedLocation) {
        try {
            JSONObject jsonLocation = new JSONObject(storedLocation);
            // getDouble throws on a missing key; values assigned before that key keep their new
            // values and later fields keep their old ones. The device-time key is optional, and
            // without it locationTimeMillis keeps its previous value.
            roundedLatitude = jsonLocation.getDouble("lastKnownLat");
            roundedLongitude = jsonLocation.getDouble("lastKnownLng");
            speed = jsonLocation.getDouble("lastKnownSpeed");
            altitude = jsonLocation.getDouble("lastKnownAltitude");
            bearing = jsonLocation.getDouble("lastKnownBearing");
            accuracy = jsonLocation.getDouble("lastKnownHorizontalAccuracy");
            verticalAccuracy = jsonLocation.getDouble("lastKnownVerticalAccuracy");
            locationElapsedNanos = jsonLocation.getLong("lastLocationChange");
            if (jsonLocation.has("lastLocationChangeInDeviceTime")) {
                locationTimeMillis = jsonLocation.getLong("lastLocationChangeInDeviceTime");
            }
        } catch (JSONException e) {
            DebugLog.error(TAG, "Error retrieving stale location: " + e.getMessage());
        }
    }

    /* Fused Client helpers */
    private static Class<?> getFusedClientClass() throws ClassNotFoundException {
        // Caches the class so later reflective lookups skip Class.forName.
        if (fusedClientClass == null) {
            fusedClientClass = Class.forName("com.google.android.gms.location.FusedLocationProviderClient");
        }
        return fusedClientClass;
    }

    @SuppressWarnings("unchecked")
    private T createFusedClient() {
        try {
            // Calls the static LocationServices.getFusedLocationProviderClient(context) by
            // reflection and returns null on any failure.
            Class<?> locationServiceClass = Class.forName("com.google.android.gms.location.LocationServices");
            Method method = locationServiceClass.getMethod("getFusedLocationProviderClient", Context.class);
            return (T) method.invoke(null, context);
        } catch (Exception e) {
            DebugLog.log(LogLevel.ERROR.level, TAG, "Error getting fused location provider client " + e.getMessage(), e);
        }
        return null;
    }

    private void requestFusedUpdates(T provider, LocationRequest locationRequest, LocationCallback callback, Looper looper) {
        try {
            // Each reflective helper logs its own exception and returns normally, with null from
            // the Task helpers.
            Method method = getFusedClientClass().getMethod("requestLocationUpdates", LocationRequest.class, LocationCallback.class, Looper.class);
            method.invoke(provider, locationRequest, callback, looper);
        } catch (Exception e) {
            DebugLog.log(LogLevel.ERROR.level, TAG, "Error requesting location updates: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private Task<Location> getLastLocationTask(T provider) {
        try {
            // The Task it returns receives its listeners in requestUpdates, which run on the
            // posting executor.
            Method method = getFusedClientClass().getMethod("getLastLocation");
            return (Task<Location>) method.invoke(provider);
        } catch (Exception e) {
            DebugLog.log(LogLevel.ERROR.level, TAG, "Error getting last location: " + e.getMessage(), e);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Task<LocationAvailability> getLocationAvailabilityTask(T provider) {
        try {
            Method method = getFusedClientClass().getMethod("getLocationAvailability");
            return (Task<LocationAvailability>) method.invoke(provider);
        } catch (Exception e) {
            DebugLog.log(LogLevel.ERROR.level, TAG, "Error getting location availability: " + e.getMessage(), e);
        }
        return null;
    }

    private void removeFusedUpdates(T provider, LocationCallback callback) {
        try {
            // Must receive the same callback instance passed to requestFusedUpdates for updates to
            // stop.
            Method method = getFusedClientClass().getMethod("removeLocationUpdates", LocationCallback.class);
            method.invoke(provider, callback);
        } catch (Exception e) {
            DebugLog.log(LogLevel.ERROR.level, TAG, "Error removing location updates: " + e.getMessage(), e);
        }
    }
}
