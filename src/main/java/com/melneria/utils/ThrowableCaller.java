/*
 * Runs a task and logs any Exception, with its message and stack trace, under the caller's tag
 * instead of letting it propagate. callWithTryCatchLog returns the task's value, or null when it
 * throws; Errors are not caught.
 */
package com.melneria.utils;

import android.util.Log;

import java.util.concurrent.Callable;

public class ThrowableCaller {

    public static <T> T callWithTryCatchLog(String tag, Callable<T> callable)
    {
        T result = null;
        try {
            result = callable.call();
        } catch (Exception e) {
            Log.e(tag, "Caught Exception: " + e.getMessage());
            Log.e(tag, Log.getStackTraceString(e));
        }//try catch

        return result;
    }//callWithTryCatchLog

    public static void runWithTryCatchLog(String tag, Runnable runnable)
    {
        try {
            runnable.run();
        } catch (Exception e) {
            Log.e(tag, "Caught Exception: " + e.getMessage());
            Log.e(tag, Log.getStackTraceString(e));
        }//try catch
    }//runWithTryCatchLog
}//ThrowableCaller
