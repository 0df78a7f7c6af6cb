package com.calldorado.core.sdk.framework;

/**
 * The connection the device has: the mobile network is the primary one, any other the secondary.
 */
enum ConnectivityState {
    NONE,
    MOBILE,
    WIFI
}
