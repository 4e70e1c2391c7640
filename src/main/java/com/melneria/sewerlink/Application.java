/*
 * Qt activity that captures launch extras (project name, upstream and downstream manholes, survey
 * date), initializes the location, power and network managers, and picks a media root directory.
 * It reports location, storage and all-files access to native code through
 * checkRequiredPermissions, which calls the native notifiers only when a value changed or the call
 * is forced. onResume and onPause start and stop battery, wake-lock and network handling, but only
 * when onCreate got far enough to initialize the power manager. Static helpers for media scanning,
 * click sounds, package install, settings screens and the captured values all act through
 * m_instance, the activity set in the constructor.
 */
package com.melneria.sewerlink;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.melneria.utils.ServiceProvider;
import com.melneria.utils.ThrowableCaller;

import java.io.File;
import java.util.Arrays;

import org.qtproject.qt5.android.bindings.QtActivity;

public class Application extends QtActivity {

    private static final String TAG = "Sewerlink::MainActivity";

    /**
     * Last permission result sent to native code; the initial -1 equals PERMISSION_DENIED, so it
     * is the forced check in onCreate that guarantees the first notification.
     */
    private int canAccessLocation = -1;
    private int canWriteExternalStorage = -1;
    /**
     * Last all-files result sent to native code; starts false for the same reason the permission
     * fields start at a denied value.
     */
    private boolean canAccessAllFiles = false;


    public String m_projectName;
    public String m_rootDir;
    public String m_surveyUpstreamManhole;
    public String m_surveyDownstreamManhole;
    public String m_surveyDate;

    /**
     * Set by the constructor; every static method dereferences it, so none may run before an
     * Application is constructed.
     */
    static public Application m_instance;

    /**
     * Asks the media scanner to index one file; passing null MIME types lets the scanner infer the
     * type, and the callback only logs the path and resulting URI.
     */
    public static void triggerFileScan(String strFileName) {
        MediaScannerConnection.scanFile (
                m_instance,
                new String[]{strFileName},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                }
        );
    }//triggerFileScan

    /**
     * Same as triggerFileScan but submits all paths in a single scan request.
     */
    public static void triggerFilesScan(String[] fileNames) {
        MediaScannerConnection.scanFile (
                m_instance,
                fileNames,
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                }
        );
    }//triggerFilesScan

    /**
     * With forceNotification true every value is sent even if unchanged; onCreate forces it, while
     * onResume does not, so returning from a settings screen reports only what changed. Runtime
     * permissions are checked from API 23 (M) and all-files access from API 31 (S); below those
     * levels nothing is reported for them.
     */
    public static void checkRequiredPermissions(boolean forceNotification) {
        Context context = m_instance.getApplicationContext();

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int canAccessLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (canAccessLocation != m_instance.canAccessLocation || forceNotification) {
                m_instance.canAccessLocation = canAccessLocation;
                m_instance.nativeNotifyPermissionAccessLocationChanged(m_instance.canAccessLocation == PackageManager.PERMISSION_GRANTED);
            }//if

            int canWriteExternalStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (canWriteExternalStorage != m_instance.canWriteExternalStorage || forceNotification) {
                m_instance.canWriteExternalStorage = canWriteExternalStorage;
                m_instance.nativeNotifyPermissionWriteExternalStorageChanged(m_instance.canWriteExternalStorage == PackageManager.PERMISSION_GRANTED);
            }//if
        }//if

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            boolean canAccessAllFiles = hasAccessToAllFilesManagement();
            if(canAccessAllFiles != m_instance.canAccessAllFiles || forceNotification) {
                m_instance.canAccessAllFiles = canAccessAllFiles;
                m_instance.nativeNotifyAllFilesAccessRestrictedChanged(m_instance.canAccessAllFiles);
            }//if
        }//if
    }//checkRequiredPermissions

    /**
     * Runs at construction, so m_instance always points to the most recently created activity.
     */
    public Application() {
        m_instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handling extras in this case
        Bundle bundle = m_instance.getIntent().getExtras();

        // getStringExtra returns null for an absent key, so each survey getter may return null
        // even when a bundle exists.
        if (bundle != null) {
            Log.i(TAG, "EXTRA: " + bundle.toString());

            m_instance.m_projectName = m_instance.getIntent().getStringExtra("project_name");
            m_instance.m_surveyUpstreamManhole = m_instance.getIntent().getStringExtra("survey_upstreamManhole");
            m_instance.m_surveyDownstreamManhole = m_instance.getIntent().getStringExtra("survey_downstreamManhole");
            m_instance.m_surveyDate = m_instance.getIntent().getStringExtra("survey_date");
        }

        final Context context = getApplicationContext();

        // Returns before the managers are initialized when armeabi-v7a is unsupported, so onResume
        // and onPause then leave them alone.
        boolean isSupportedABI = Arrays.asList(Build.SUPPORTED_ABIS).contains("armeabi-v7a");

        if(!isSupportedABI) {
            Toast.makeText(context, "Unfortunately this app is not supported on this Android edition.", Toast.LENGTH_LONG).show();
            return;
        }//if

        // The context is stored before the managers start so that ServiceProvider's getters have
        // one to use.
        ServiceProvider.setContext(this);
        com.melneria.location.PositioningManager.initialize(this);
        com.melneria.powermanagement.PowerManager.initialize(this);
        com.melneria.network.NetworkManager.initialize(getComponentName().flattenToString());

        // From API 30 (R), the root directory becomes the first external media directory whose
        // path contains /Android/media/; entries can be null when a volume is unavailable, and
        // below R or with no match m_rootDir stays null.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            File[] extMediaDirs = getExternalMediaDirs();

            for(int i=0; i<extMediaDirs.length; i++) {
                File dir = extMediaDirs[i];
                if(dir != null){
                    String dirPath = dir.getAbsolutePath();

                    if(dirPath.indexOf("/Android/media/") >= 0) {
                        m_instance.m_rootDir = dirPath;
                        break;
                    }//if
                }//if
            }//for
        }//if

        // Forced so native code receives the starting state of every checked permission.
        checkRequiredPermissions(true);
    }//onCreate()

    @Override
    public void onResume() {
        super.onResume();
        if(com.melneria.powermanagement.PowerManager.instance() == null) {
            return;
        }//if
        // Registering first means the sticky battery broadcast refreshes the level each time the
        // activity returns.
        com.melneria.powermanagement.PowerManager.instance().registerEventReceiver();
        com.melneria.powermanagement.PowerManager.instance().resume();
        com.melneria.network.NetworkManager.instance().activate();
        // Unforced, so only permissions changed while paused, such as in a settings screen, are
        // reported.
        checkRequiredPermissions(false);
    }//onResume()

    @Override
    public void onPause() {
        // Stops the same services onResume started, and skips them all when the power manager was
        // never initialized; super.onPause runs last.
        if(com.melneria.powermanagement.PowerManager.instance() != null) {
            com.melneria.powermanagement.PowerManager.instance().unregisterEventReceiver();
            com.melneria.powermanagement.PowerManager.instance().pause();
            com.melneria.network.NetworkManager.instance().deactivate();
        }//if
        super.onPause();
    }//onPause()

    static public void playClickSound() {
        AudioManager audioManager = (AudioManager)m_instance.getSystemService(Context.AUDIO_SERVICE);
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }//playClickSound()

    static public void installPackage(String filePath) {
        // Any Exception from the install path is logged under TAG instead of reaching the caller.
        ThrowableCaller.runWithTryCatchLog(TAG, () -> { installPackageImpl(filePath); });
    }

    static public void installPackageImpl(String filePath) {
        // From API 24 (N), the file is shared through a content URI from the FileProvider whose
        // authority is the package name plus ".fileprovider", with read access granted to the
        // receiving activity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(m_instance, m_instance.getPackageName() + ".fileprovider", new File(filePath));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Checking for a handler first avoids ActivityNotFoundException when no installer can
            // open the archive; the request is then only logged.
            if (intent.resolveActivity(m_instance.getPackageManager()) != null) {
                m_instance.startActivity(intent);
            } else {
                Log.e(TAG, "No activities can satisfy provided conditions");
            }//if
        }
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            m_instance.startActivity(intent);
        }//if
    }//installPackageImpl

    static public void openLocationServiceSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        m_instance.startActivity(intent);
    }//openLocationServiceSettings


    /**
     * Reports false below API 30, where Environment.isExternalStorageManager does not exist.
     */
    static public boolean hasAccessToAllFilesManagement() {
        boolean result = false;

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }//if

        return result;
    }//hasAccessToAllFilesManagement


    static public void openManageAllFilesSettings() {
        // The settings action only exists from API 30, so older devices just get a log entry.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            Log.e(TAG, "MANAGE_ALL_FILES_ACCESS can be requested only on API 30 or greater");
            return;
        }
        else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            m_instance.startActivity(intent);
        }//if
    }//openManageAllFilesSettings

    /**
     * Returns the extra captured in onCreate, or null when it was not supplied.
     */
    static public String getProjectName() {
        return m_instance.m_projectName;
    }

    /**
     * Null below API 30 or when no media directory matched.
     */
    static public String getRootDir() {
        return m_instance.m_rootDir;
    }

    static public String getSurveyUpstreamManhole() {
        return m_instance.m_surveyUpstreamManhole;
    }

    static public String getSurveyDownstreamManhole() {
        return m_instance.m_surveyDownstreamManhole;
    }

    static public String getSurveyDate() {
        return m_instance.m_surveyDate;
    }

    // C++ functions called in Java code

    public native void nativeNotifyPermissionAccessLocationChanged(boolean isGranted);
    /**
     * Implemented in the native library that QtActivity loads; the Java signatures must match the
     * native registrations.
     */
    public native void nativeNotifyPermissionWriteExternalStorageChanged(boolean isGranted);
    public native void nativeNotifyAllFilesAccessRestrictedChanged(boolean canAccess);

}//Application class
