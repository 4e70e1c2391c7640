/*
 * Builds one string from an exception: its toString, then its message (the text "null" when
 * absent), then the full stack trace, joined by newlines.
 */
package com.melneria.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionPrinter {

    public static String exceptionToString(Exception ex) {
        StringWriter sw = new StringWriter();
        String result;

        ex.printStackTrace(new PrintWriter(sw));
        String exMessage = ex.toString();

        result = exMessage + "\n" + ex.getMessage() + "\n" + sw.toString();
        return result;
    }//exceptionToString
}
