/*
 * Singleton that runs Wi-Fi on behalf of native code: it scans, reports signal strength, connects
 * and disconnects, and sends each outcome back through native callbacks. initialize must run
 * before the static scan, list, connect and disconnect methods, because they dereference the
 * single instance. activate registers a broadcast receiver chosen by API level, and that receiver
 * feeds scan, signal and connectivity events into the instance. A connection request records a
 * pending SSID, key and target state, and notifyWifiNetworkStateChanged checks later connectivity
 * broadcasts against that state to confirm, retry or report failure.
 */
package com.melneria.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.util.Log;

import com.melneria.location.PositioningManager;
import com.melneria.utils.ServiceProvider;
import com.melneria.utils.ThrowableCaller;

import java.util.ArrayList;
import java.util.List;

public class NetworkManager
{
    /**
     * Number of buckets passed to calculateSignalLevel, so reported strengths run from 0 to 99;
     * for example -70 dBm maps to 66, and -55 dBm or stronger maps to 99.
     */
    public static final int WIFI_SIGNAL_LEVELS = 100;

    private static final String TAG = "Sewerlink::NetworkManager";
    /**
     * Caps the connected-state broadcasts handled for one pending request before giving up.
     */
    private static final int MAX_NUMBER_OF_CONNECTION_ATTEMPTS = 10;

    /**
     * Null until initialize runs; instance() returns it unchanged.
     */
    private static NetworkManager m_instance = null;

    private String m_instanceName;
    private BaseNetworkEventReceiver m_networkEventReceiver = null;
    /**
     * Stays null below Lollipop, so binding is skipped there.
     */
    private NetworkBinder m_networkBinder = null;

    /**
     * Taken in activate and released in deactivate, and keeps Wi-Fi in high-performance mode
     * meanwhile.
     */
    private WifiLock m_wifiLock = null;
    private int m_numberOfConnectionAttempts = 0;

    private String m_pendingSSID;
    private String m_pendingSSIDPreSharedKey;
    /**
     * CONNECTED while waiting to join the pending SSID, DISCONNECTED after a disconnect was
     * issued, IDLE otherwise; incoming connectivity broadcasts are acted on only in relation to
     * this value.
     */
    private DetailedState m_pendingState = DetailedState.IDLE;

    /**
     * True from a startScan the system accepted until the next scan-results broadcast; broadcasts
     * that arrive while it is false are ignored.
     */
    private boolean m_scanResultsPending = false;
    /**
     * Last results handed to native code; null before activate, after resetWifiList, or when the
     * fallback read yields nothing.
     */
    private List<ScanResult> m_scanResults = null;

    /**
     * Implemented in native code; these calls are the only way results and events reach the native
     * side.
     */
    public native void nativeNotifyWifiScanDone();
    public native void nativeNotifyWifiAccessRestrictedChanged();
    public native void nativeNotifyWifiConnected(String ssid);
    public native void nativeNotifyWifiConnectionFailed(String message);
    public native void nativeNotifyWifiDisconnected();
    public native void nativeNotifyWifiSignalStrengthChanged(int signalStrength);

    /**
     * Handles the broadcasts every API level needs, scan completion and signal changes. Subclasses
     * extend both the filter and processIntent, and hand any action they don't handle back to this
     * class.
     */
    private class BaseNetworkEventReceiver extends BroadcastReceiver
    {
        protected void processIntent(Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            {
                boolean scanSucceeded = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // From Marshmallow the broadcast reports whether results were refreshed;
                    // earlier releases count every scan as successful.
                    scanSucceeded = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
                }
                NetworkManager.instance().notifyWifiScanFinished(scanSucceeded);
            }
            else if (action.equals(WifiManager.RSSI_CHANGED_ACTION))
            {
                // A missing RSSI extra defaults to 0, which maps to the top level.
                int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                int signalStrength = WifiManager.calculateSignalLevel(rssi, WIFI_SIGNAL_LEVELS);
                NetworkManager.instance().nativeNotifyWifiSignalStrengthChanged(signalStrength);
            }
        }

        protected void buildFilter(IntentFilter filter)
        {
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        }

        /**
         * The filter comes from the overridable buildFilter, so each subclass also registers its
         * extra actions.
         */
        public void register()
        {
            IntentFilter filter = new IntentFilter();
            buildFilter(filter);
            ServiceProvider.registerBroadCastReceiver(this, filter);
        }

        public void unregister()
        {
            ServiceProvider.unregisterBroadCastReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            processIntent(intent);
        }
    }

    /**
     * Receiver used below Pie: it adds supplicant-state broadcasts so that authentication failures
     * are reported, and connectivity broadcasts that drive the pending-connection logic.
     */
    private class AndroidV4NetworkEventReceiver extends BaseNetworkEventReceiver
    {
        protected void processIntent(Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // Only FAILED, and DISCONNECTED with a nonzero supplicant error, are reported;
                // every other state is ignored.
                DetailedState detailedState = WifiInfo.getDetailedStateOf(state);
                switch (detailedState) {
                    case FAILED:
                        NetworkManager.instance().nativeNotifyWifiConnectionFailed("Supplicant reported connection failure.");
                        break;
                    case DISCONNECTED:
                        // The default 0 applies when the extra is absent, so a plain disconnect
                        // without an error code is not reported as a failure.
                        int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                        if (error != 0) {
                            NetworkManager.instance().nativeNotifyWifiConnectionFailed("Supplicant reported error.");
                        }
                        break;
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Only Wi-Fi changes are forwarded; other network types are dropped.
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    NetworkManager.instance().notifyWifiNetworkStateChanged(info);
                }
            } else {
                super.processIntent(intent);
            }
        }

        protected void buildFilter(IntentFilter filter)
        {
            super.buildFilter(filter);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
    }

    /**
     * Receiver used from Pie on: it watches location mode changes, because Wi-Fi access depends on
     * them, and connectivity broadcasts; supplicant broadcasts are not registered here.
     */
    private class AndroidV9NetworkEventReceiver extends BaseNetworkEventReceiver
    {
        protected void processIntent(Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(LocationManager.MODE_CHANGED_ACTION))
            {
                // When location goes off the stored list is cleared first (which also sends a
                // scan-done notice), and native is then told that access changed.
                if (isWifiAccessRestricted())
                {
                    NetworkManager.instance().resetWifiList();
                }
                NetworkManager.instance().nativeNotifyWifiAccessRestrictedChanged();
            }
            else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                @SuppressWarnings("deprecation")
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    NetworkManager.instance().notifyWifiNetworkStateChanged(info);
                }
            }
            else
            {
                super.processIntent(intent);
            }
        }

        protected void buildFilter(IntentFilter filter)
        {
            super.buildFilter(filter);
            filter.addAction(LocationManager.MODE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
    }

    /**
     * Picks the receiver class and creates the binder once, by API level, so later calls need no
     * version checks for either.
     */
    private NetworkManager(String instanceName)
    {
        m_instanceName = instanceName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            m_networkEventReceiver = new AndroidV9NetworkEventReceiver();
        }
        else
        {
            m_networkEventReceiver = new AndroidV4NetworkEventReceiver();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            m_networkBinder = new NetworkBinder();
        }
    }

    /**
     * Repeat calls are ignored, including the instance name they pass.
     */
    public static void initialize(String instanceName)
    {
        if (m_instance == null)
        {
            m_instance = new NetworkManager(instanceName);
        }
    }

    /**
     * Registers for broadcasts, tells native the current restriction state, takes a Wi-Fi lock,
     * and fills the list from the system's cached results if none are held yet, so getWifiList has
     * data before any scan.
     */
    public void activate()
    {
        m_networkEventReceiver.register();
        nativeNotifyWifiAccessRestrictedChanged();

        WifiManager wifiManager = ServiceProvider.getWifiManager();
        m_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, m_instanceName);
        m_wifiLock.acquire();

        if (m_scanResults == null)
        {
            m_scanResults = wifiManager.getScanResults();
        }
    }

    /**
     * Stops broadcasts and releases the lock; stored scan results and pending connection state are
     * kept.
     */
    public void deactivate()
    {
        m_networkEventReceiver.unregister();
        if (m_wifiLock != null) {
            m_wifiLock.release();
        }
    }

    public static NetworkManager instance()
    {
        return m_instance;
    }

    // Returns the SSIDs of the last scan results.
    public static String[] getWifiList()
    {
        // Gives one entry per scan result, so an SSID seen on several access points appears
        // several times; with no results held, the array is empty.
        ArrayList<String> ssidList = new ArrayList<String>();
        if (m_instance.m_scanResults != null)
        {
            for (ScanResult result : m_instance.m_scanResults) {
                ssidList.add(result.SSID);
            }
        }
        return ssidList.toArray(new String[0]);
    }

    /**
     * Clears the list and then notifies native as though a scan had finished, so native reads an
     * empty list.
     */
    public void resetWifiList()
    {
        m_scanResults = null;
        nativeNotifyWifiScanDone();
    }

    public static boolean isWifiAccessRestricted()
    {
        // Always false below Marshmallow; from then on it is true whenever location services are
        // off.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? false : !PositioningManager.isLocationEnabled();
    }

    public static boolean isWifiEnabled()
    {
        WifiManager wifiManager = ServiceProvider.getWifiManager();
        return wifiManager.isWifiEnabled();
    }

    public static void setWifiEnabled(boolean enabled)
    {
        WifiManager wifiManager = ServiceProvider.getWifiManager();
        wifiManager.setWifiEnabled(enabled);
    }

    /**
     * If the system accepts the scan, results arrive later through notifyWifiScanFinished.
     * Otherwise the cached results are read at once, and native is notified only if that read
     * produced a list.
     */
    public static void startWifiScan()
    {
        WifiManager wifiManager = ServiceProvider.getWifiManager();

        m_instance.m_scanResultsPending = Boolean.TRUE.equals(ThrowableCaller.<Boolean>callWithTryCatchLog(
            TAG,
            () -> wifiManager.startScan()
        ));

        if (m_instance.m_scanResultsPending == false)
        {
            m_instance.m_scanResults = ThrowableCaller.<List<ScanResult>>callWithTryCatchLog(
                TAG,
                () -> wifiManager.getScanResults()
            );

            if (m_instance.m_scanResults != null)
            {
                m_instance.nativeNotifyWifiScanDone();
            }
        }
    }

    public static int getWifiSignalStrength()
    {
        // Returns 0 when no connection info is available.
        int signalStrength = 0;
        WifiInfo info = ServiceProvider.getWifiManager().getConnectionInfo();
        if (info != null)
        {
            signalStrength = WifiManager.calculateSignalLevel(info.getRssi(), WIFI_SIGNAL_LEVELS);
        }
        return signalStrength;
    }

    /**
     * From Lollipop every network is checked, so Wi-Fi counts even when another network is the
     * default; older releases check only the active network.
     */
    private static boolean hasWifiConnectivity()
    {
        ConnectivityManager cm = ServiceProvider.getConnectivityManager();
        boolean hasConnectivity = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = cm.getAllNetworks();
            for (Network network: networks) {
                NetworkInfo info = cm.getNetworkInfo(network);
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                    hasConnectivity = true;
                    break;
                }
            }
        }
        else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            hasConnectivity = info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
        }
        return hasConnectivity;
    }

    public static String getConnectedWifiNetwork()
    {
        // Empty when not on Wi-Fi; otherwise getSSID's form, which connectToWifiNetwork compares
        // verbatim, so callers must pass SSIDs in that same quoted form.
        String ssid = "";
        if (hasWifiConnectivity()) {
            WifiInfo info = ServiceProvider.getWifiManager().getConnectionInfo();
            if (info != null)
            {
                ssid = info.getSSID();
            }
        }
        return ssid;
    }

    /**
     * A user request restarts the attempt count, and internal retries pass false so the count
     * keeps growing. If already on that SSID, the process is bound and success is reported.
     * Otherwise the call fails fast when access is restricted or Wi-Fi is off, reuses a saved
     * configuration or adds one, then enables it and leaves the outcome to connectivity
     * broadcasts.
     */
    public static void connectToWifiNetwork(String ssid, String preSharedKey, boolean isUserRequest)
    {
        if (isUserRequest)
        {
            m_instance.m_numberOfConnectionAttempts = 0;
        }
        if (ssid.equals(getConnectedWifiNetwork()))
        {
            Log.d(TAG, "Connected to Wi-Fi (same SSID as before).");
            m_instance.bindToWifiNetwork();
            m_instance.nativeNotifyWifiConnected(ssid);
        }
        else
        {
            if (isWifiAccessRestricted())
            {
                Log.d(TAG, "Wi-Fi access restricted.");
                m_instance.nativeNotifyWifiConnectionFailed("Wi-Fi access restricted.");
            }
            else
            {
                WifiManager wifiManager = ServiceProvider.getWifiManager();
                if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
                {
                    Log.d(TAG, "Wi-Fi not enabled.");
                    m_instance.nativeNotifyWifiConnectionFailed("Wi-Fi not enabled.");
                }
                else
                {
                    int netId = -1;
                    // Exact SSID match and the first match wins; a null list leaves netId at -1.
                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            WifiConfiguration existingConfig = list.get(i);
                            if (existingConfig.SSID.equals(ssid)) {
                                netId = existingConfig.networkId;
                                break;
                            }
                        }
                    }

                    if (netId == -1)
                    {
                        WifiConfiguration newConfig = new WifiConfiguration();
                        newConfig.SSID = ssid;
                        // An empty key makes an open network; otherwise the key is wrapped in
                        // double quotes as a passphrase, so secret becomes "secret".
                        if (preSharedKey.isEmpty())
                        {
                            newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        }
                        else
                        {
                            newConfig.preSharedKey = "\"" + preSharedKey + "\"";
                        }

                        netId = wifiManager.addNetwork(newConfig);
                    }

                    // -1 here means neither the lookup nor addNetwork gave an id; after Pie the
                    // network-specifier path is tried instead.
                    if (netId == -1)
                    {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            NetworkManagerV10Helper.connectToWifiNetworkAndroidV10(m_instance, ssid, preSharedKey);
                        }
                        else {
                            Log.e(TAG, "Unable to add network.");
                            m_instance.nativeNotifyWifiConnectionFailed("Unable to add network.");
                        }
                    }
                    else
                    {
                        // Pending fields are set before enableNetwork so that the broadcasts which
                        // follow can be matched to this request.
                        m_instance.m_pendingState = DetailedState.CONNECTED;
                        m_instance.m_pendingSSID = ssid;
                        m_instance.m_pendingSSIDPreSharedKey = preSharedKey;

                        // The current link is dropped first, and enableNetwork with true asks the
                        // system to connect to the chosen id.
                        wifiManager.disconnect();
                        if (wifiManager.enableNetwork(netId, true) == false)
                        {
                            Log.e(TAG, "Unable to enable network.");
                            m_instance.nativeNotifyWifiConnectionFailed("Unable to enable network.");
                            m_instance.resetConnectionParameters();
                        }
                    }
                }
            }
        }
    }

    /**
     * A disconnect is issued, and the binding released, only while Wi-Fi is connected;
     * DISCONNECTED then makes the later broadcast report it. If nothing was issued, native is told
     * at once instead of waiting for a broadcast.
     */
    public static void disconnectFromWifiNetwork()
    {
        boolean wasIssued = false;
        if (hasWifiConnectivity())
        {
            m_instance.unbindFromWifiNetwork();
            m_instance.m_pendingState = DetailedState.DISCONNECTED;
            WifiManager wifiManager = ServiceProvider.getWifiManager();
            wasIssued = wifiManager.disconnect();
        }

        if (wasIssued == false)
        {
            m_instance.nativeNotifyWifiDisconnected();
        }
    }

    /**
     * Does nothing below Lollipop, where no binder exists.
     */
    private void bindToWifiNetwork()
    {
        if (m_networkBinder != null) {
            m_networkBinder.bindToWifiNetwork();
        }
    }

    private void unbindFromWifiNetwork()
    {
        if (m_networkBinder != null) {
            m_networkBinder.unbindFromWifiNetwork();
        }
    }

    /**
     * Returns to idle after success or a final failure, so connected broadcasts are ignored until
     * a new request arrives.
     */
    private void resetConnectionParameters()
    {
        m_pendingSSID = "";
        m_pendingSSIDPreSharedKey = "";
        m_numberOfConnectionAttempts = 0;
        m_pendingState = DetailedState.IDLE;
    }

    /**
     * Runs for each Wi-Fi connectivity broadcast. While a connection is pending, each connected
     * broadcast counts as an attempt; a different SSID triggers a retry without resetting the
     * count, so repeatedly joining another saved network ends in failure. A disconnected broadcast
     * is reported only when no connection is pending.
     */
    public void notifyWifiNetworkStateChanged(NetworkInfo info)
    {
        if (m_pendingState == DetailedState.CONNECTED && info.isConnected()) {
            // Post-increment check: the first eleven broadcasts see 0 through 10 and proceed, and
            // the twelfth sees 11 and fails.
            if (m_numberOfConnectionAttempts++ > MAX_NUMBER_OF_CONNECTION_ATTEMPTS) {
                Log.e(TAG, "Unable to connect to network.");
                m_instance.nativeNotifyWifiConnectionFailed("Unable to connect to network.");
                resetConnectionParameters();
            }
            else {
                // The connection is established.
                WifiInfo wifiInfo = ServiceProvider.getWifiManager().getConnectionInfo();
                if (wifiInfo == null) {
                    Log.e(TAG, "Wifi connection info not available.");
                    m_instance.nativeNotifyWifiConnectionFailed("Wifi connection info not available.");
                    resetConnectionParameters();
                }
                else {
                    String ssid = wifiInfo.getSSID();
                    // Exact string comparison, quotes included.
                    if (ssid.equals(m_pendingSSID)) {
                        bindToWifiNetwork();
                        resetConnectionParameters();
                        m_instance.nativeNotifyWifiConnected(ssid);
                    }
                    else {
                        // It's possible that Android is connecting to some other known network.
                        connectToWifiNetwork(m_pendingSSID, m_pendingSSIDPreSharedKey, false);
                    }
                }
            }
        }
        else if (
            (m_pendingState == DetailedState.DISCONNECTED || m_pendingState == DetailedState.IDLE) &&
            info.isConnected() == false) {
            // Returns to IDLE once the disconnect is seen; further disconnected broadcasts still
            // notify native.
            m_pendingState = DetailedState.IDLE;
            nativeNotifyWifiDisconnected();
        }
    }

    /**
     * Acts only on the broadcast that answers an accepted scan. A failed scan clears the flag but
     * keeps the old results and sends no notice.
     */
    public void notifyWifiScanFinished(boolean scanSucceeded)
    {
        if (m_scanResultsPending) {
            m_scanResultsPending = false;
            if (scanSucceeded) {
                WifiManager wifiManager = ServiceProvider.getWifiManager();
                m_scanResults = wifiManager.getScanResults();
                nativeNotifyWifiScanDone();
            }
        }
    }
}
