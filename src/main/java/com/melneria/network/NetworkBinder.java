/*
 * Routes this process's network traffic through a connected Wi-Fi network, or releases that
 * routing. bindToWifiNetwork walks every network known to ConnectivityManager and binds to the
 * first connected Wi-Fi one, doing nothing if none is found. Unbinding passes null, which clears
 * any binding. The platform call depends on API level, and below Lollipop nothing happens.
 */
package com.melneria.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.melneria.utils.ServiceProvider;

public class NetworkBinder
{
    private static final String TAG = "Sewerlink::NetworkBinder";

    public void bindToWifiNetwork()
    {
        ConnectivityManager cm = ServiceProvider.getConnectivityManager();
        Network[] networks = cm.getAllNetworks();
        for (Network network: networks) {
            NetworkInfo info = cm.getNetworkInfo(network);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                bindProcessToNetwork(network);
                break;
            }
        }
    }

    public void unbindFromWifiNetwork()
    {
        bindProcessToNetwork(null);
    }

    private void bindProcessToNetwork(Network network)
    {
        ConnectivityManager cm = ServiceProvider.getConnectivityManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.bindProcessToNetwork(network);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This static form is used only for API 21 and 22.
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }
}
