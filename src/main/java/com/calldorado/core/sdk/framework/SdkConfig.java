package com.calldorado.core.sdk.framework;

import android.content.Context;

import java.util.ArrayList;

/**
 * The framework's settings, one instance per process, and the application context it runs in.
 * The embedding app sets the fields before the framework starts.
 */
final class SdkConfig {
    private static final SdkConfig instance = new SdkConfig();
    private static volatile Context context = null;
    private static volatile boolean archivingInProgress = false;

    /**
     * Install times are rounded down to a multiple of this many ms; zero or less keeps them as
     * stored.
     */
    volatile long installTimeFloor = 0;
    /**
     * Decimals kept in reported coordinates; a negative value keeps them unrounded.
     */
    volatile int locationPrecision = -1;
    /**
     * Boxes of [swLat, swLon, neLat, neLon] that the location must fall in; empty means anywhere.
     */
    volatile ArrayList<Double[]> locationFilter = new ArrayList<Double[]>();

    // What LocationServiceController starts GoogleLocationService with.
    volatile long locationUpdateDistance = 20L;
    volatile long locationUpdateTimeActive = 900000L;
    volatile long locationUpdateTimePassive = 10000L;
    volatile LocationPriority locationPriority = LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY;
    volatile boolean runTestsOnPassiveLocationUpdate = false;
    volatile int locationTestDelta = 0;

    private SdkConfig() {
    }

    static SdkConfig getInstance() {
        return instance;
    }

    static SdkConfig getSettings() {
        return getInstance();
    }

    static Context getContext() {
        return context;
    }

    static void setContext(Context appContext) {
        context = appContext;
    }

    static void setArchivingInProgress(boolean inProgress) {
        archivingInProgress = inProgress;
    }
}
