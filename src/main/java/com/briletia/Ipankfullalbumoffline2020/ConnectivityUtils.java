package com.briletia.Ipankfullalbumoffline2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtils {

    // The application context, set when the app starts.
    static Context context;

    /**
     * Whether the device has a connected network; false before the app has started.
     */
    static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
