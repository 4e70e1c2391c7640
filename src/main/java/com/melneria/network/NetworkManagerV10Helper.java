/*
 * Connects through a network request with a Wi-Fi specifier; NetworkManager uses it after Pie when
 * no network id could be obtained. The request asks for Wi-Fi with the given SSID and WPA2
 * passphrase and does not require internet access. The system callback then either binds the
 * process to the granted network and reports success, or reports failure to native code.
 */
package com.melneria.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.util.Log;

import com.melneria.utils.ServiceProvider;

public class NetworkManagerV10Helper
{
    private static final String TAG = "Sewerlink::NetworkManagerV10Helper";

    public static void connectToWifiNetworkAndroidV10(NetworkManager networkManager, String ssid_with_quotes, String preSharedKey)
    {
        // Strips the first and last characters, expecting the quoted form getSSID returns, so
        // "Lab" becomes Lab; at least two characters are needed.
        String ssid = ssid_with_quotes.substring(1, ssid_with_quotes.length() - 1);
        Log.d(TAG, "[Android API>=29] Connecting to network: " + ssid);
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(preSharedKey)
            .build();
        NetworkRequest request = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build();

        ConnectivityManager cm = ServiceProvider.getConnectivityManager();
        // onAvailable binds the process directly rather than through NetworkBinder; a later unbind
        // still clears it, since binding to null removes any process binding.
        cm.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(TAG, "[Android API>=29] Connected to network: " + ssid);
                cm.bindProcessToNetwork(network);
                networkManager.nativeNotifyWifiConnected(ssid);
            }

            @Override
            public void onUnavailable() {
                Log.e(TAG, "[Android API>=29] Connecting to network failed: " + ssid);
                networkManager.nativeNotifyWifiConnectionFailed(
                    "[Android API>=29] Connecting to network failed: " + ssid
                );
            }
        });
    }
}
