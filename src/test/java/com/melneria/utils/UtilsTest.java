/*
 * Robolectric tests of three utilities: ExceptionPrinter's text format, ServiceProvider's check on
 * the installer package, and ThrowableCaller's wrappers, which log Exceptions and swallow them but
 * let Errors through.
 */
package com.melneria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Log;

import com.melneria.sewerlink.LaunchExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void exceptionToStringGivesNameMessageAndTrace() {
        String text = ExceptionPrinter.exceptionToString(new IllegalStateException("boom"));
        // The expected text is the exception's toString, then the bare message, then the stack
        // trace, which starts with the toString line again and then "\tat" frames.
        assertTrue(text, text.startsWith("java.lang.IllegalStateException: boom\nboom\njava.lang.IllegalStateException: boom\n\tat com.melneria.utils.UtilsTest."));
    }

    @Test
    public void storeVersionOnlyWhenInstalledByThePlayStore() throws Exception {
        LaunchExample.launch(new Bundle()).setup();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // A fresh launch has no installer package recorded, so the check is false.
        assertFalse(ServiceProvider.isStoreVersion());

        // Only the installer package com.android.vending gives true; another installer's name
        // gives false.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(packageName, "com.android.vending");
        assertTrue(ServiceProvider.isStoreVersion());
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(packageName, "org.fdroid.fdroid");
        assertFalse(ServiceProvider.isStoreVersion());
    }

    @Test
    public void throwableCallerLogsAndSwallowsExceptionsOnly() {
        assertEquals("done", ThrowableCaller.callWithTryCatchLog("Test", () -> "done"));
        // A caught exception makes callWithTryCatchLog return null.
        assertNull(ThrowableCaller.callWithTryCatchLog("Test", () -> { throw new java.io.IOException("no file"); }));
        ThrowableCaller.runWithTryCatchLog("Test", () -> { throw new IllegalArgumentException("bad path"); });
        // The two caught exceptions leave four entries under the tag; the entry at index 2 is the
        // ERROR-level message of the IllegalArgumentException.
        assertEquals(4, ShadowLog.getLogsForTag("Test").size());
        assertEquals("Caught Exception: bad path", ShadowLog.getLogsForTag("Test").get(2).msg);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Test").get(2).type);

        // An Error is not caught: the AssertionError passes straight through runWithTryCatchLog.
        assertThrows(AssertionError.class, () -> ThrowableCaller.runWithTryCatchLog("Test", () -> { throw new AssertionError(); }));
    }
}
