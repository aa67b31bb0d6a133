/*
 * Reports whether the device has a connected network by asking the connectivity service, reached
 * through the context that AudioPlayerApplication holds.
 */
package com.melvotix.lagu.judika.lengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether the device has a connected network.
     */
    static boolean isConnected() {
        final ConnectivityManager manager = (ConnectivityManager) AudioPlayerApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
