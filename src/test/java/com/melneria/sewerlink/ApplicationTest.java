package com.melneria.sewerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.melneria.powermanagement.PowerManager;

import java.util.Arrays;

import nativeside.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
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
        assertTrue(Application.getRootDir(), Application.getRootDir().contains("/Android/media/"));
        assertEquals(Arrays.asList(
                "nativeNotifyPermissionAccessLocationChanged[false]",
                "nativeNotifyAllFilesAccessRestrictedChanged[true]"), NativeSide.calls);
    }

    @Test
    public void launchWithoutArmeabiV7aOnlyShowsItsToast() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        LaunchExample.launch(new Bundle()).create();

        assertEquals("Unfortunately this app is not supported on this Android edition.", ShadowToast.getTextOfLatestToast());
        assertNull(PowerManager.instance());
        assertEquals(Arrays.asList(), NativeSide.calls);
    }
}
