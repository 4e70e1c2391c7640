package com.melneria.sewerlink;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melneria.location.PositioningManager;
import com.melneria.network.NetworkManager;
import com.melneria.powermanagement.PowerManager;
import com.melneria.utils.ServiceProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import nativeside.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Android's part of launching the app and prints what the app then holds. Run it
 * with the README's start command; its name keeps it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    /**
     * The extras start() copies from system properties of the same name when they are set.
     */
    static final String[] EXTRAS = {"project_name", "survey_upstreamManhole", "survey_downstreamManhole", "survey_date"};

    /**
     * Android's part: a fresh process (the app's static state cleared), a device whose external
     * storage is one folder, and the activity of the package's launcher intent with the extras,
     * ready to be created.
     */
    public static ActivityController<Application> launch(Bundle extras) throws Exception {
        // Clearing the statics named m_ of these classes makes each launch start like a fresh
        // process; a static without the prefix keeps its value between tests.
        for (Class<?> c : new Class<?>[] {ServiceProvider.class, PositioningManager.class, PowerManager.class, NetworkManager.class}) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("m_")) {
                    field.setAccessible(true);
                    // set(null, null) throws on a final or primitive field, so only non-final
                    // reference statics may carry the prefix.
                    field.set(null, null);
                }
            }
        }
        NativeSide.calls.clear();
        // External storage becomes one folder, under which the root dir is found.
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());

        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent is what Android starts the app with; a package with no launcher
        // activity gives null here, and putExtras then throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtras(extras);
        return Robolectric.buildActivity(Application.class, intent);
    }

    @Test
    public void start() throws Exception {
        Bundle extras = new Bundle();
        for (String extra : EXTRAS) {
            // An unset property leaves its extra out rather than putting null.
            if (System.getProperty(extra) != null) {
                extras.putString(extra, System.getProperty(extra));
            }
        }
        ActivityController<Application> app = launch(extras).create().start().resume();

        System.out.println("getProjectName: " + Application.getProjectName());
        System.out.println("getSurveyUpstreamManhole: " + Application.getSurveyUpstreamManhole());
        System.out.println("getSurveyDownstreamManhole: " + Application.getSurveyDownstreamManhole());
        System.out.println("getSurveyDate: " + Application.getSurveyDate());
        System.out.println("getRootDir: " + Application.getRootDir());
        System.out.println("Log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("  " + item.tag + ": " + item.msg);
        }
        System.out.println("Native callbacks received:");
        for (String call : NativeSide.calls) {
            System.out.println("  " + call);
        }
        // Pause lets go of what resume took, as the app does on leaving the screen.
        app.pause();
    }
}
