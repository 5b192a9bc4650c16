/*
 * Answers connectivity questions from ConnectivityManager's active network, using the Context that
 * init() stores. Both queries need init() to have run first.
 */
package com.mivorio.dev893587.app1028214;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state. Its callers pass no Context, so AudioCacheService, which every
 * caller needs first, stores the application context here when it is created.
 */
public final class ConnectivityUtils {
    private static Context appContext;

    private ConnectivityUtils() {
    }

    static void init(Context context) {
        // Only the application context is kept, so the static field holds no activity.
        appContext = context.getApplicationContext();
    }

    /** True while some network is connected. */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True while the connected network is Wi-Fi. */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Example: on connected mobile data, isConnected gives true and isWifiConnected gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which both queries read as not connected.
        return manager.getActiveNetworkInfo();
    }
}
