/*
 * Logs, for each broadcast it receives, whether Wi-Fi and mobile data are both connected at that
 * moment. It reads each network type from ConnectivityManager, writes a debug log line and changes
 * no state.
 */
package com.dortaren.ezypos_prod.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // getSystemService can return null; in that case the whole check is skipped and nothing is
        // logged.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // A null NetworkInfo for a type counts as not connected, so the "NOT both" branch is
            // taken.
            boolean isWifiConnected = wifiNetwork != null && wifiNetwork.isConnected();
            boolean isMobileConnected = mobileNetwork != null && mobileNetwork.isConnected();

            if (isWifiConnected && isMobileConnected) {
                // Both WiFi and Mobile Data are connected
                Log.d(TAG, "Both WiFi and Mobile Data are connected");
            } else {
                // One or both are not connected
                Log.d(TAG, "WiFi and Mobile Data are NOT both connected");
            }
        }
    }
}
