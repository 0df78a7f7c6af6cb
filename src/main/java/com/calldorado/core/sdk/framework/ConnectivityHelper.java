/*
 * Reports what kind of connection the device has, for DataConverter to read as the primary or the
 * secondary connection.
 */
package com.calldorado.core.sdk.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityHelper {
    /**
     * Reads the active network; a connected network other than mobile counts as WIFI.
     */
    static ConnectivityState getConnectivityState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // When there is no active network, or it exists but is not connected, the result is NONE
        // and its type is never read.
        if (info == null || !info.isConnected()) {
            return ConnectivityState.NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? ConnectivityState.MOBILE : ConnectivityState.WIFI;
    }
}
