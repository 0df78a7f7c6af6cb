package com.calldorado.core.sdk.framework;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last accepted fix, as JSON text in the ConfigPreferences file, so that it can be
 * restored when location cannot be read.
 */
final class LocationStore {
    private static final String TAG = "TULocationStore";
    private static final String KEY = "tut_last_location";

    static void saveLocation(double lat, double lng, double alt, double speed, double bearing, double accuracy, double verticalAccuracy, long elapsedNanos, long timeMillis) {
        try {
            JSONObject location = new JSONObject();
            location.put("lastKnownLat", lat);
            location.put("lastKnownLng", lng);
            location.put("lastKnownAltitude", alt);
            location.put("lastKnownSpeed", speed);
            location.put("lastKnownBearing", bearing);
            location.put("lastKnownHorizontalAccuracy", accuracy);
            location.put("lastKnownVerticalAccuracy", verticalAccuracy);
            location.put("lastLocationChange", elapsedNanos);
            location.put("lastLocationChangeInDeviceTime", timeMillis);
            ConfigPreferences.setStringPref(SdkConfig.getContext(), KEY, location.toString());
        } catch (JSONException e) {
            DebugLog.logError(TAG, "Error saving the location", e);
        }
    }

    /**
     * The stored fix as JSON text, or null when none was saved.
     */
    static String getStoredLocation(Context context) {
        return ConfigPreferences.getStringPref(context, KEY, null);
    }
}
