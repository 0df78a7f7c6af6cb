package com.calldorado.core.sdk.framework;

import android.net.TrafficStats;

final class ElapsedTimes {
    /**
     * Counts every app's traffic on the device.
     */
    static final int TRAFFIC_DEVICE = 0;
    /**
     * Counts the traffic of the uid given as trafficSettings.
     */
    static final int TRAFFIC_UID = 1;

    /**
     * Bytes received, or sent, since the device booted.
     */
    static long getTrafficBytes(boolean received, int trafficType, int trafficSettings) {
        if (trafficType == TRAFFIC_UID) {
            return received ? TrafficStats.getUidRxBytes(trafficSettings) : TrafficStats.getUidTxBytes(trafficSettings);
        }
        return received ? TrafficStats.getTotalRxBytes() : TrafficStats.getTotalTxBytes();
    }
}
