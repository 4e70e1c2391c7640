/*
 * Holds one static Context given by setContext and lends it out for system services, broadcast
 * receivers and an installer check. Each service getter looks its manager up on first use and
 * caches it, so later calls return the same object. Receivers registered here are bound to that
 * context, so unregistering must go through the same class. Every method dereferences m_context,
 * so setContext must run before any of them.
 */
package com.melneria.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

public class ServiceProvider {

    private static final String TAG = "Sewerlink::ServiceProvider";
    private static Context m_context;
    private static LocationManager m_locationManager;
    private static WifiManager m_wifiManager;
    private static ConnectivityManager m_connectivityManager;

    public static void setContext( Context context) {
        m_context = context;
    }//setContext

    public static LocationManager getLocationManager() {
        // A null lookup is logged but not cached, so the next call tries again.
        if(m_locationManager == null) {
            m_locationManager = (LocationManager)m_context.getSystemService(Context.LOCATION_SERVICE);
            if(m_locationManager == null) {
                Log.e(TAG,  "Could not get location manager.");
            }//if
        }//if

        return m_locationManager;
    }//getLocationManager

    public static WifiManager getWifiManager() {
        if(m_wifiManager == null) {
            m_wifiManager = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
            if(m_wifiManager == null) {
                Log.e(TAG,  "Could not get wifi manager.");
            }//if
        }//if

        return m_wifiManager;
    }//getWifiManager

    public static ConnectivityManager getConnectivityManager() {
        if(m_connectivityManager == null) {
            m_connectivityManager = (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(m_connectivityManager == null) {
                Log.e(TAG,  "Could not get connectivity manager.");
            }//if
        }//if

        return m_connectivityManager;
    }//getConnectivityManager

    /**
     * The receiver is tied to the stored context, so it must later be removed with
     * unregisterBroadCastReceiver while the same context is still set.
     */
    public static void registerBroadCastReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        m_context.registerReceiver(receiver, filter);
    }//registerBroadCastReceiver

    public static void unregisterBroadCastReceiver(BroadcastReceiver receiver) {
        m_context.unregisterReceiver(receiver);
    }//unregisterBroadCastReceiver

    /**
     * Compares the installer package name with the Play Store's; a sideloaded install has no
     * installer name and gives false, and any Throwable from the lookup is swallowed and also
     * gives false.
     */
    public static boolean isStoreVersion() {
        boolean result = false;

        try {
            final String storeName = m_context.getPackageManager().getInstallerPackageName(m_context.getPackageName());
            result = "com.android.vending".equals(storeName);
            Log.e(TAG,  "Package installer " + storeName);
        } catch (Throwable e) {
            //do nothing
        }

        return result;
    }//isStoreVersion
}//ServiceProvider
