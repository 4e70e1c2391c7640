// Stand-in for the app's C++ side, which is not here: Robolectric shadows of the classes that
// declare native callbacks. Each callback received is logged with its arguments and kept in calls.
package nativeside;

import android.util.Log;

import com.melneria.network.NetworkManager;
import com.melneria.sewerlink.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public class NativeSide {

    private static final String TAG = "NativeSide";

    /** The callbacks received, in order, as name[arguments]. */
    public static final List<String> calls = new ArrayList<>();

    static void received(String callback, Object... args) {
        String call = callback + Arrays.toString(args);
        Log.i(TAG, call);
        calls.add(call);
    }

    @Implements(Application.class)
    public static class OfApplication extends ShadowActivity {
        @Implementation
        protected void nativeNotifyPermissionAccessLocationChanged(boolean isGranted) {
            received("nativeNotifyPermissionAccessLocationChanged", isGranted);
        }

        @Implementation
        protected void nativeNotifyPermissionWriteExternalStorageChanged(boolean isGranted) {
            received("nativeNotifyPermissionWriteExternalStorageChanged", isGranted);
        }

        @Implementation
        protected void nativeNotifyAllFilesAccessRestrictedChanged(boolean canAccess) {
            received("nativeNotifyAllFilesAccessRestrictedChanged", canAccess);
        }
    }

    @Implements(NetworkManager.class)
    public static class OfNetworkManager {
        @Implementation
        protected void nativeNotifyWifiScanDone() {
            received("nativeNotifyWifiScanDone");
        }

        @Implementation
        protected void nativeNotifyWifiAccessRestrictedChanged() {
            received("nativeNotifyWifiAccessRestrictedChanged");
        }

        @Implementation
        protected void nativeNotifyWifiConnected(String ssid) {
            received("nativeNotifyWifiConnected", ssid);
        }

        @Implementation
        protected void nativeNotifyWifiConnectionFailed(String message) {
            received("nativeNotifyWifiConnectionFailed", message);
        }

        @Implementation
        protected void nativeNotifyWifiDisconnected() {
            received("nativeNotifyWifiDisconnected");
        }

        @Implementation
        protected void nativeNotifyWifiSignalStrengthChanged(int signalStrength) {
            received("nativeNotifyWifiSignalStrengthChanged", signalStrength);
        }
    }
}
