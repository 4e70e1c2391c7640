package com.melneria.sewerlink;

import android.media.ExifInterface;
import android.util.Log;

public class ExifWriter {
    private static final String TAG = "Sewerlink::ExifWriter";

    /**
     * Tags and values are separated by ';'. Limit -1 keeps empty trailing fields, so the counts
     * must match exactly or nothing is written and false is returned.
     */
    public static boolean writeExifDataToFile(String filePath, String tagsSemicolonSeparated, String values) {
        boolean result = false;
        try {
            ExifInterface exif = new ExifInterface(filePath);

            String[] tagsArray = tagsSemicolonSeparated.split("\\;", -1);
            String[] valuesArray = values.split("\\;", -1);

            if(tagsArray.length > 0 && tagsArray.length == valuesArray.length) {
                for(int i=0; i< tagsArray.length; i++) {
                    exif.setAttribute(tagsArray[i], valuesArray[i]);
                }//for

                // Attributes are written to the file only here, once all are set. Any exception is
                // logged and false is returned.
                exif.saveAttributes();
                result = true;
            }//if

        } catch (Exception e) {
            Log.e(TAG, "Caught Exception: " + e.getMessage());
            Log.e(TAG, Log.getStackTraceString(e));
        }//try catch

        return result;
    }//writeExifDataToFile
}
