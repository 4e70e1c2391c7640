/*
 * Robolectric tests of the Application activity's static API. Each test starts from
 * LaunchExample.launch and then takes the activity to the stage it needs. The tests cover launch
 * extras and the root directory, the native permission callbacks and when they are resent, how
 * pause and resume pair the wake lock and the receivers, media scanning, the settings intents, and
 * package installation. Native callbacks are read from NativeSide.calls and log lines from
 * ShadowLog.
 */
package com.melneria.sewerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import com.melneria.network.NetworkManager;
import com.melneria.powermanagement.PowerManager;
import com.melneria.utils.ServiceProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import nativeside.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void launchKeepsExtrasPicksRootDirAndSendsFirstPermissionStates() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("project_name", "Main Street");
        extras.putString("survey_upstreamManhole", "MH-12");
        extras.putString("survey_downstreamManhole", "MH-13");
        extras.putString("survey_date", "2026-12-12");
        LaunchExample.launch(extras).create();

        assertEquals("Main Street", Application.getProjectName());
        assertEquals("MH-12", Application.getSurveyUpstreamManhole());
        assertEquals("MH-13", Application.getSurveyDownstreamManhole());
        assertEquals("2026-12-12", Application.getSurveyDate());
        // The root directory lies under the media folder of the fake external storage that
        // LaunchExample sets up.
        assertTrue(Application.getRootDir(), Application.getRootDir().contains("/Android/media/"));
        // At create, each of the three permission states is sent once: location and storage as not
        // granted, and the all-files flag as true.
        assertEquals(Arrays.asList(
                "nativeNotifyPermissionAccessLocationChanged[false]",
                "nativeNotifyPermissionWriteExternalStorageChanged[false]",
                "nativeNotifyAllFilesAccessRestrictedChanged[true]"), NativeSide.calls);
    }

    @Test
    public void launchWithoutArmeabiV7aOnlyShowsItsToast() throws Exception {
        // Without armeabi-v7a in the supported ABIs, launch only shows the toast: no PowerManager
        // instance is made and no native callback is sent, yet setup and pause still complete.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        LaunchExample.launch(new Bundle()).setup().pause();

        assertEquals("Unfortunately this app is not supported on this Android edition.", ShadowToast.getTextOfLatestToast());
        assertNull(PowerManager.instance());
        assertEquals(Collections.emptyList(), NativeSide.calls);
    }

    @Test
    public void pauseReleasesWhatResumeTakesBack() throws Exception {
        ActivityController<Application> app = LaunchExample.launch(new Bundle()).create();
        ScanResult cached = new ScanResult();
        cached.SSID = "Depot";
        // The cached scan results are set before resume so that the list read back after the
        // second resume can be checked.
        shadowOf(ServiceProvider.getWifiManager()).setScanResults(Arrays.asList(cached));
        app.start().resume();
        PowerManager.setSleepModeEnabled(false);

        app.pause();
        // Pause releases the wake lock taken when sleep mode was disabled, and it unregisters
        // every receiver.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

        NativeSide.calls.clear();
        app.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Resume registers exactly two receivers again and retakes the wake lock, because sleep
        // mode is still off.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        assertEquals(Arrays.asList("Depot"), Arrays.asList(NetworkManager.getWifiList()));
        // Only the access-restricted callback is sent on resume; the permission states are
        // unchanged from create, so they are not resent.
        assertEquals(Arrays.asList("nativeNotifyWifiAccessRestrictedChanged[]"), NativeSide.calls);
    }

    @Test
    public void permissionStatesAreSentOnChangeOnly() throws Exception {
        ActivityController<Application> app = LaunchExample.launch(new Bundle()).setup();
        // The permissions are granted after setup, so the next resume is the first check that sees
        // them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NativeSide.calls.clear();
        app.pause().resume();
        assertEquals(Arrays.asList(
                "nativeNotifyWifiAccessRestrictedChanged[]",
                "nativeNotifyPermissionAccessLocationChanged[true]",
                "nativeNotifyPermissionWriteExternalStorageChanged[true]"), NativeSide.calls);

        NativeSide.calls.clear();
        // A second pause-and-resume cycle with no change in permissions sends only the
        // access-restricted callback.
        app.pause().resume();
        assertEquals(Arrays.asList("nativeNotifyWifiAccessRestrictedChanged[]"), NativeSide.calls);

        // Setting MODE_IGNORED on the manage-external-storage op makes all-files access false; a
        // check that follows sends the flag as false, which is a change from the true sent at
        // create.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(Application.hasAccessToAllFilesManagement());
        NativeSide.calls.clear();
        Application.checkRequiredPermissions(false);
        assertEquals(Arrays.asList("nativeNotifyAllFilesAccessRestrictedChanged[false]"), NativeSide.calls);

        Application.openLocationServiceSettings();
        // The settings screens are started from the activity, so each intent is read back from it
        // in the order it was started.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app.get()).getNextStartedActivity().getAction());
        Application.openManageAllFilesSettings();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(app.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void fileScansReachTheMediaScanner() throws Exception {
        LaunchExample.launch(new Bundle()).setup();
        Application.triggerFileScan("/sdcard/photo1.jpg");
        Application.triggerFilesScan(new String[] {"/sdcard/photo2.jpg", "/sdcard/photo3.jpg"});

        // The shadow keeps the saved paths as a set, so the order of the scans does not matter.
        assertEquals(new HashSet<>(Arrays.asList("/sdcard/photo1.jpg", "/sdcard/photo2.jpg", "/sdcard/photo3.jpg")),
                ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void playClickSoundGoesThroughTheAudioManager() throws Exception {
        LaunchExample.launch(new Bundle()).setup();
        // There is no assertion here: the test passes as long as the call does not throw.
        Application.playClickSound();
    }

    @Test
    public void installPackageOpensTheInstallerOnAContentUri() throws Exception {
        ActivityController<Application> app = LaunchExample.launch(new Bundle()).setup();
        String apk = new File(Application.getRootDir(), "update.apk").getPath();

        // With no activity able to take the intent, nothing is started and a log line is written
        // instead.
        Application.installPackage(apk);
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        assertTrue(logged("No activities can satisfy provided conditions"));

        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(app.get().getPackageManager()).addActivityIfNotPresent(installer);
        // The filter matches the intent the code builds: VIEW, the default category, the content
        // scheme and the APK MIME type.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app.get().getPackageManager()).addIntentFilterForActivity(installer, filter);

        Application.installPackage(apk);
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.melneria.mytana.fileprovider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath(), intent.getData().getPath().endsWith("/update.apk"));
        // The flags are exactly the read grant for the content URI and nothing else.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());

        // A path outside FileProvider's configured roots makes FileProvider throw; the exception
        // is caught and logged, and no activity is started.
        Application.installPackage("/proc/update.apk");
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        assertTrue(logged("Caught Exception: Failed to find configured root"));
    }

    /**
     * Checks whether any captured log message starts with the given text; logs from the whole test
     * are searched.
     */
    static boolean logged(String start) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith(start));
    }
}
