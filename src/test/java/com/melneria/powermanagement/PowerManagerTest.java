/*
 * Robolectric tests for the app's own static PowerManager, which is not android.os.PowerManager.
 * One test checks that the full wake lock follows sleep mode and the activity lifecycle. The other
 * checks that the battery level is computed as a percentage of the broadcast scale. The two tests
 * build the activity to different lifecycle stages, because the wake lock exists after create,
 * while battery intents are read once the activity is resumed.
 */
package com.melneria.powermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.melneria.sewerlink.Application;
import com.melneria.sewerlink.LaunchExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PowerManagerTest {

    /**
     * Passing null for scale leaves EXTRA_SCALE out of the intent, which is how the test checks an
     * intent that has no scale.
     */
    private static Intent battery(int level, Integer scale) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level);
        return scale == null ? intent : intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
    }

    @Test
    public void sleepModeTakesAndReleasesTheFullWakeLock() throws Exception {
        ActivityController<Application> app = LaunchExample.launch(new Bundle()).create();
        // The wake lock is created at create but not yet held.
        android.os.PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(wakeLock.isHeld());

        PowerManager.setSleepModeEnabled(false);
        // Disabling sleep mode twice must not stack up: a single pause later leaves the lock no
        // longer held.
        PowerManager.setSleepModeEnabled(false);
        assertTrue(wakeLock.isHeld());
        app.start().resume().pause();
        assertFalse(wakeLock.isHeld());
        // Sleep mode is still disabled, so resume takes the lock again.
        app.resume();
        assertTrue(wakeLock.isHeld());
        PowerManager.setSleepModeEnabled(true);
        assertFalse(wakeLock.isHeld());
        // The wake lock tag is the package name, a slash, and the activity's class name.
        assertEquals("com.melneria.mytana/com.melneria.sewerlink.Application", shadowOf(wakeLock).getTag());
    }

    @Test
    public void batteryLevelIsAPercentageOfTheScale() throws Exception {
        ActivityController<Application> app = LaunchExample.launch(new Bundle()).create().start();
        // The sticky broadcast is sent before resume and is still delivered once the code
        // registers at resume: 1 out of a scale of 3 gives 1*100/3 = 33, truncated.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery(1, 3));
        app.resume();
        assertEquals(33, PowerManager.getLastBatteryLevel());

        RuntimeEnvironment.getApplication().sendBroadcast(battery(37, 50));
        // 37 out of 50 gives 74; the following intent without a scale leaves the last level at 74.
        RuntimeEnvironment.getApplication().sendBroadcast(battery(20, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(74, PowerManager.getLastBatteryLevel());
    }
}
