/*
 * Keeps the screen awake on demand for one activity and tracks battery charge as a percentage.
 * initialize builds the single shared instance with a full wake lock, and the activity then calls
 * registerEventReceiver and resume when it comes forward, and unregisterEventReceiver and pause
 * when it leaves. setSleepModeEnabled(false) acquires the lock; while sleep mode stays off, pause
 * and resume release and re-acquire it around backgrounding, and turning sleep mode back on
 * releases it. Battery broadcasts reach the inner receiver, which stores the latest percentage
 * that getLastBatteryLevel returns. The static methods dereference the instance, so initialize
 * must run first.
 */
package com.melneria.powermanagement;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerManager {

    private Activity m_activity;
    private PowerEventReceiver m_powerEventReceiver;
    private android.os.PowerManager.WakeLock m_wakeLock;
    /**
     * True means no wake lock is wanted; it starts true, so nothing is held until sleep mode is
     * turned off.
     */
    private boolean m_sleepModeEnabled;
    private static PowerManager m_instance;

    private class PowerEventReceiver extends BroadcastReceiver {
        /**
         * Last computed percentage; it stays 0 until the first valid broadcast, which is usually
         * the sticky one handled during registration.
         */
        public int m_lastBatteryLevel;

        private void onBatteryLevelChanged(Intent intent) {
            int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int maxBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

            // A level of -1 means the extra was missing, and a scale of 0 would make the division
            // below meaningless, so both leave the stored value unchanged.
            if(batteryLevel == -1 || maxBatteryLevel == 0) {
                return;
            }//if

            // Scales to 0..100 with rounding: level 37 of scale 50 gives 3700/50 = 74.0, so 74;
            // level 1 of scale 3 gives 33.33, so 33.
            int normalizedBatteryLevel = Math.round((float)(batteryLevel * 100)/(float)maxBatteryLevel);

            if(m_lastBatteryLevel != normalizedBatteryLevel) {
                m_lastBatteryLevel = normalizedBatteryLevel;
            }//if
        }//onBatteryLevelChanged()

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Only the battery action is registered, but the check keeps any other intent from
            // being read as battery data.
            if(intentAction.equals(Intent.ACTION_BATTERY_CHANGED)) {
                onBatteryLevelChanged(intent);
            }//if
        }//onReceive()
    }//PowerEventReceiver

    private PowerManager(Activity activity) {
        m_activity =  activity;
        m_powerEventReceiver = new PowerEventReceiver();
        m_sleepModeEnabled = true;
    }//PowerManager

    /**
     * Only the first call builds the instance, so a later call with another activity keeps the
     * first one; the lock is tagged with the activity's flattened component name.
     */
    static public void initialize(Activity activity) {
        if(m_instance == null) {
            m_instance = new PowerManager(activity);
            String appName = m_instance.m_activity.getComponentName().flattenToString();
            android.os.PowerManager powerManager = (android.os.PowerManager)m_instance.m_activity.getSystemService(Context.POWER_SERVICE);
            m_instance.m_wakeLock = powerManager.newWakeLock(android.os.PowerManager.FULL_WAKE_LOCK, appName);
        }//if
    }//initialize()

    static public PowerManager instance() {
        return m_instance;
    }//instance()

    /**
     * Re-acquires the lock after a pause when sleep mode is off, to pair with the release in
     * pause(); a lock still held is not acquired twice.
     */
    public void resume() {
        if(!m_sleepModeEnabled && !m_wakeLock.isHeld()) {
            m_wakeLock.acquire();
        }//if
    }//resume

    /**
     * Only acts when sleep mode is off, because only then is the lock acquired; the isHeld check
     * avoids releasing a lock that is not held.
     */
    public void pause() {
        if(!m_sleepModeEnabled && m_wakeLock.isHeld()) {
            m_wakeLock.release();
        }//if
    }//pause

    /**
     * Acts only on a real change, so repeating the same value neither acquires a second time nor
     * releases.
     */
    public static void setSleepModeEnabled(boolean sleepModeEnabled) {
        if(m_instance.m_sleepModeEnabled != sleepModeEnabled) {
            m_instance.m_sleepModeEnabled = sleepModeEnabled;
            if(m_instance.m_sleepModeEnabled) {
                if(m_instance.m_wakeLock.isHeld()) {
                    m_instance.m_wakeLock.release();
                }//if
            }
            else {
                m_instance.m_wakeLock.acquire();
            }//if
        }//if
    }//setSleepModeEnabled

    public static int getLastBatteryLevel() {
        return m_instance.m_powerEventReceiver.m_lastBatteryLevel;
    }//getLastBatteryLevel()

    public void registerEventReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // For a sticky action, registerReceiver returns the last broadcast intent, or null if
        // there has been none.
        Intent stickyIntent = m_activity.registerReceiver(m_powerEventReceiver, filter);
        // The battery broadcast is sticky, so process the current state right away
        if(stickyIntent != null) {
            m_powerEventReceiver.onReceive(m_activity, stickyIntent);
        }//if
    }//registerEventReceiver

    /**
     * Pairs with registerEventReceiver; the activity calls both from its resume and pause
     * handlers.
     */
    public void unregisterEventReceiver() {
        m_activity.unregisterReceiver(m_powerEventReceiver);
    }//unregisterEventReceiver

}//PowerManager class
