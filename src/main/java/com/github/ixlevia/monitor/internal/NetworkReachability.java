package com.github.ixlevia.monitor.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 判断当前是否有可用网络（读 active network，与 {@link DeviceInfoBuilder} 一致）。
 */
final class NetworkReachability {

    private NetworkReachability() {
    }

    /**
     * false when there is no connectivity service, no active network, no connection, or any
     * exception.
     */
    static boolean hasInternet(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }
}
