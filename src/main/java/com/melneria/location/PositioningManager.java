/*
 * Reports whether device location services are switched on, which Wi-Fi scanning depends on.
 * initialize must run first: it stores the context used by the settings read on older releases,
 * and it fetches the LocationManager once for use on Pie and later.
 */
package com.melneria.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.melneria.utils.ServiceProvider;
import com.melneria.utils.ThrowableCaller;

public class PositioningManager
{
    private static final String TAG = "Sewerlink::PositioningManager";

    private static Context m_context = null;
    private static LocationManager m_locationManager = null;

    public static void initialize(Context context)
    {
        m_context = context;
        if (m_locationManager == null)
        {
            m_locationManager = ServiceProvider.getLocationManager();
        }
    }

    // Does not describe that app permissions are granted, but is necessary to run Wi-Fi scans.
    public static boolean isLocationEnabled()
    {
        boolean res = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            // Before Pie the secure LOCATION_MODE setting is read, and a missing setting counts as
            // off, so only a mode other than off yields true.
            int mode = Settings.Secure.getInt(m_context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            res = (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
        else
        {
            // isLocationEnabled() available for Android API >= 28.
            res = Boolean.TRUE.equals(ThrowableCaller.<Boolean>callWithTryCatchLog(TAG, () -> m_locationManager.isLocationEnabled()));
        }
        return res;
    }
}
