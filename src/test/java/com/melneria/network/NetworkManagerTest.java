/*
 * Robolectric tests for NetworkManager's static Wi-Fi API. They drive it through shadowed
 * WifiManager, ConnectivityManager and LocationManager, and check the callbacks it sends to the
 * native side, which are recorded in NativeSide.calls as "name[args]". Each test starts in
 * launch(), which sets up a fresh activity, takes the managers from ServiceProvider and clears the
 * recorded calls, so only the calls caused by the test body are compared. System events reach the
 * code through broadcast(), which sends an intent and idles the main looper so that receivers run
 * before the assertions. joinWifi builds on broadcast() to fake joining or leaving a network. The
 * assertions compare whole call lists, so both the order and the count of callbacks matter.
 */
package com.melneria.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.melneria.location.PositioningManager;
import com.melneria.sewerlink.LaunchExample;
import com.melneria.utils.ServiceProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    /**
     * The quoted form is what connectToWifiNetwork is given, and it is what
     * getConnectedWifiNetwork returns after joinWifi("Depot") is called with the bare name.
     */
    private static final String DEPOT = "\"Depot\"";

    private WifiManager wifi;
    private ConnectivityManager connectivity;
    /**
     * One Network with net id 7 is shared by joinWifi and the assertions, so the network the code
     * binds the process to can be compared with the one registered here.
     */
    private Network wifiNetwork = ShadowNetwork.newInstance(7);

    @Before
    public void launch() throws Exception {
        // LaunchExample.launch resets the static m_ fields of ServiceProvider and the managers, so
        // the managers fetched below belong to this freshly set-up activity.
        LaunchExample.launch(new Bundle()).setup();
        wifi = ServiceProvider.getWifiManager();
        connectivity = ServiceProvider.getConnectivityManager();
        // Startup already sends callbacks, such as the permission states sent at create, so they
        // are dropped here.
        NativeSide.calls.clear();
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcasts are delivered through the main looper; without idling, no receiver would have
        // run when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only SSID is set, which is the only field these tests read back through getWifiList.
     */
    private static ScanResult scanResult(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    private void setLocationEnabled(boolean enabled) {
        // Idling lets the code react to the mode change; wifiStateAndLocationMode shows that
        // switching location off sends a scan-done callback and then an access-restricted
        // callback.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(enabled);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the device on the Wi-Fi network ssid (unquoted), or off Wi-Fi with null, and broadcasts it. */
    private void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Off Wi-Fi, the connection info reports an empty SSID rather than null.
        shadowOf(info).setSSID(ssid == null ? "" : ssid);
        shadowOf(wifi).setConnectionInfo(info);
        // The last two arguments are isAvailable (always true here) and isConnected (false only
        // when ssid is null); the detailed state follows the same split.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(ssid == null ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, ssid != null);
        // Clearing first keeps exactly one network registered, whose info always reflects the
        // latest join or leave.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(wifiNetwork, networkInfo);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, networkInfo));
    }

    @Test
    public void scanReportsTheSsidsAndFallsBackToTheCacheWhenRefused() {
        // These results were not asked for by startWifiScan, so no callback is expected.
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        NetworkManager.startWifiScan();
        // A scan was requested, but EXTRA_RESULTS_UPDATED is false, which marks the scan as
        // failed; this also must not be reported.
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, false));
        assertEquals("a scan started elsewhere or failed is not reported", Collections.emptyList(), NativeSide.calls);

        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("Depot"), scanResult("Van 7")));
        NetworkManager.startWifiScan();
        // Right after startWifiScan nothing has been sent yet; the callback only arrives once the
        // main looper runs, as the next assertion shows.
        assertEquals("reported once the results arrive", Collections.emptyList(), NativeSide.calls);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("nativeNotifyWifiScanDone[]"), NativeSide.calls);
        assertEquals(Arrays.asList("Depot", "Van 7"), Arrays.asList(NetworkManager.getWifiList()));

        NativeSide.calls.clear();
        // When startScan returns false, the scan-done callback comes at once without idling, and
        // the list is taken from the cached results set just above ("Van 7" alone).
        shadowOf(wifi).setStartScanSucceeds(false);
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("Van 7")));
        NetworkManager.startWifiScan();
        assertEquals(Arrays.asList("nativeNotifyWifiScanDone[]"), NativeSide.calls);
        assertEquals(Arrays.asList("Van 7"), Arrays.asList(NetworkManager.getWifiList()));
    }

    /** A Wi-Fi service that throws on a scan request. */
    @Implements(WifiManager.class)
    public static class ShadowThrowingScanWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean startScan() {
            throw new SecurityException("scan refused");
        }
    }

    @Test
    @Config(shadows = ShadowThrowingScanWifiManager.class)
    public void aThrowingScanFallsBackToTheCache() {
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("Depot")));
        // The thrown exception is handled like a false return: scan done is sent at once and the
        // cached "Depot" list is used.
        NetworkManager.startWifiScan();
        assertEquals(Arrays.asList("nativeNotifyWifiScanDone[]"), NativeSide.calls);
        assertEquals(Arrays.asList("Depot"), Arrays.asList(NetworkManager.getWifiList()));
    }

    @Test
    public void signalStrengthIsReportedFrom0To99() {
        // The shadow computes a level as the percent times (levels - 1), truncated, so 0.5 with
        // 100 levels gives 49.5, which becomes 49.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        joinWifi("Depot");
        assertEquals(49, NetworkManager.getWifiSignalStrength());

        // The RSSI value has no effect here because the shadow's level depends only on the fixed
        // percent, so the change is reported with the same 49.
        broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -70));
        assertEquals(Arrays.asList("nativeNotifyWifiSignalStrengthChanged[49]"), NativeSide.calls);
    }

    @Test
    public void connectAddsTheNetworkAndReportsItOnceJoined() {
        // The configuration that the code adds and enables keeps the SSID exactly as it was
        // passed, quotes included.
        NetworkManager.connectToWifiNetwork(DEPOT, "secret12", true);
        assertEquals(DEPOT, shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);

        // Joining a different network first sends nothing; only the join to Depot reports
        // connected, and it does so once.
        joinWifi("Office");
        joinWifi("Depot");
        assertEquals(Arrays.asList("nativeNotifyWifiConnected[" + DEPOT + "]"), NativeSide.calls);
        // Once joined, the process is bound to the Wi-Fi network.
        assertEquals(wifiNetwork, connectivity.getBoundNetworkForProcess());

        NativeSide.calls.clear();
        // Connecting to the network that is already joined reports connected again at once,
        // without waiting for a new join.
        NetworkManager.connectToWifiNetwork(DEPOT, "secret12", true);
        assertEquals("already connected", Arrays.asList("nativeNotifyWifiConnected[" + DEPOT + "]"), NativeSide.calls);
    }

    @Test
    public void connectFailsWhenRestrictedOffOrNeverJoined() {
        // With location off, Wi-Fi access counts as restricted and the connect fails at once; with
        // Wi-Fi disabled, the connect fails with a different message.
        setLocationEnabled(false);
        NetworkManager.connectToWifiNetwork(DEPOT, "secret12", true);
        setLocationEnabled(true);
        NetworkManager.setWifiEnabled(false);
        NetworkManager.connectToWifiNetwork(DEPOT, "secret12", true);
        NetworkManager.setWifiEnabled(true);
        // Switching location off sends scan done and then access-restricted changed; switching it
        // back on sends another access-restricted changed; disabling Wi-Fi sends nothing of its
        // own.
        assertEquals(Arrays.asList(
                "nativeNotifyWifiScanDone[]",
                "nativeNotifyWifiAccessRestrictedChanged[]",
                "nativeNotifyWifiConnectionFailed[Wi-Fi access restricted.]",
                "nativeNotifyWifiAccessRestrictedChanged[]",
                "nativeNotifyWifiConnectionFailed[Wi-Fi not enabled.]"), NativeSide.calls);

        NativeSide.calls.clear();
        NetworkManager.connectToWifiNetwork(DEPOT, "", true);
        // Twelve connectivity events on another network are enough for the attempt to be given up,
        // and the failure is reported once, not once per event.
        for (int attempt = 1; attempt <= 12; attempt++) {
            joinWifi("Office");
        }
        assertEquals(Arrays.asList("nativeNotifyWifiConnectionFailed[Unable to connect to network.]"), NativeSide.calls);
    }

    @Test
    public void connectFromApi29RequestsTheNetwork() {
        // When adding the configuration fails, the code requests the network through
        // ConnectivityManager instead, and the request's NetworkCallback is taken from the shadow.
        shadowOf(wifi).setAddNetworkFailure();
        NetworkManager.connectToWifiNetwork(DEPOT, "secret12", true);
        ConnectivityManager.NetworkCallback depot = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        depot.onAvailable(wifiNetwork);
        // On this path, the connected SSID is reported without quotes, unlike the path that adds a
        // configuration.
        assertEquals(Arrays.asList("nativeNotifyWifiConnected[Depot]"), NativeSide.calls);
        assertEquals(wifiNetwork, connectivity.getBoundNetworkForProcess());

        NativeSide.calls.clear();
        NetworkManager.connectToWifiNetwork("\"Van 7\"", "secret12", true);
        // The Depot request is still registered, so the new request's callback is found by
        // removing Depot from a copy of the set.
        Set<ConnectivityManager.NetworkCallback> requests = new HashSet<>(shadowOf(connectivity).getNetworkCallbacks());
        requests.remove(depot);
        requests.iterator().next().onUnavailable();
        assertEquals(Arrays.asList("nativeNotifyWifiConnectionFailed[[Android API>=29] Connecting to network failed: Van 7]"), NativeSide.calls);
    }

    @Test
    public void disconnectUnbindsAndReportsIt() {
        // Disconnect reports disconnected even when no network was connected.
        NetworkManager.disconnectFromWifiNetwork();
        assertEquals("nothing connected", Arrays.asList("nativeNotifyWifiDisconnected[]"), NativeSide.calls);

        NetworkManager.connectToWifiNetwork(DEPOT, "secret12", true);
        joinWifi("Depot");
        NativeSide.calls.clear();
        NetworkManager.disconnectFromWifiNetwork();
        // Disconnecting also clears the process binding made when the network was joined.
        assertNull(connectivity.getBoundNetworkForProcess());
        assertEquals(Arrays.asList("nativeNotifyWifiDisconnected[]"), NativeSide.calls);

        NativeSide.calls.clear();
        // Leaving Wi-Fi through a DISCONNECTED connectivity broadcast reports disconnected as
        // well.
        joinWifi(null);
        assertEquals("Wi-Fi lost", Arrays.asList("nativeNotifyWifiDisconnected[]"), NativeSide.calls);
    }

    @Test
    public void wifiStateAndLocationMode() {
        NetworkManager.setWifiEnabled(false);
        assertFalse(NetworkManager.isWifiEnabled());
        NetworkManager.setWifiEnabled(true);
        assertTrue(NetworkManager.isWifiEnabled());

        // When not on Wi-Fi, the connected network is reported as an empty string, not null.
        assertEquals("", NetworkManager.getConnectedWifiNetwork());
        joinWifi("Depot");
        assertEquals(DEPOT, NetworkManager.getConnectedWifiNetwork());

        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("Depot")));
        NetworkManager.startWifiScan();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PositioningManager.isLocationEnabled());
        assertFalse(NetworkManager.isWifiAccessRestricted());

        NativeSide.calls.clear();
        // Switching location off marks access as restricted and empties the Depot list just
        // filled; scan done is sent before access-restricted changed.
        setLocationEnabled(false);
        assertFalse(PositioningManager.isLocationEnabled());
        assertTrue(NetworkManager.isWifiAccessRestricted());
        assertEquals(0, NetworkManager.getWifiList().length);
        assertEquals(Arrays.asList("nativeNotifyWifiScanDone[]", "nativeNotifyWifiAccessRestrictedChanged[]"), NativeSide.calls);
    }
}
