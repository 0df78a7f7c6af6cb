/*
 * Holds the single priority that SdkConfig uses by default, tied to its Play services constant.
 */
package com.calldorado.core.sdk.framework;

import com.google.android.gms.location.LocationRequest;

/**
 * Location request priorities, by the value LocationRequest.setPriority takes.
 */
enum LocationPriority {
    PRIORITY_BALANCED_POWER_ACCURACY(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    /**
     * The Play services constant, fixed at construction.
     */
    private final int value;

    LocationPriority(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
