package com.calldorado.core.sdk.framework;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Conversions and platform checks shared by the framework.
 */
final class DataConverter {
    /**
     * Times are kept as ms since the epoch, the clock's own unit, so the value is returned as is.
     */
    static long convertMillis(long millis) {
        return millis;
    }

    /**
     * Report timestamps are ms since the epoch; a marker of zero or less passes unchanged.
     */
    static long convertTimestamp(long timestamp) {
        return convertMillis(timestamp);
    }

    static ArrayList<String> toStringList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    static ArrayList<Double[]> toDoubleArrayList(JSONArray array) throws JSONException {
        ArrayList<Double[]> list = new ArrayList<Double[]>();
        for (int i = 0; i < array.length(); i++) {
            JSONArray values = array.getJSONArray(i);
            Double[] entry = new Double[values.length()];
            for (int j = 0; j < entry.length; j++) {
                entry[j] = values.getDouble(j);
            }
            list.add(entry);
        }
        return list;
    }

    /**
     * The report's bracketed form: [a,b].
     */
    static String toArrayString(String[] values) {
        return "[" + TextUtils.join(",", values) + "]";
    }

    static boolean hasLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Before API 29 the location permission covers the background too.
     */
    static boolean hasBackgroundLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasLocationPermission(context);
        }
        return isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the last known location lies in one of the filter's [swLat, swLon, neLat, neLon]
     * boxes; with excluding, whether it lies in none of them. An empty filter takes every
     * location.
     */
    static boolean isInLocationFilter(ArrayList<Double[]> filter, boolean excluding) throws TUException {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        Location location = GoogleLocationService.getLastKnownLocation();
        boolean inBox = false;
        for (Double[] box : filter) {
            if (box.length < 4) {
                throw new TUException("A location filter box needs four values");
            }
            inBox |= GoogleLocationService.isWithinBounds(location, box[0], box[1], box[2], box[3]);
        }
        return inBox != excluding;
    }

    /**
     * flags, such as Context.RECEIVER_EXPORTED, exist from API 26.
     */
    static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, permission, null, flags);
        } else {
            context.registerReceiver(receiver, filter, permission, null);
        }
    }

    static boolean hasPrimaryConnection(ConnectivityState state) {
        return state == ConnectivityState.MOBILE;
    }

    static boolean hasSecondaryConnection(ConnectivityState state) {
        return state == ConnectivityState.WIFI;
    }
}
