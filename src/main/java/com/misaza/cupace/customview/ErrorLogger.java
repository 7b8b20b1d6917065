/*
 * Writes an error message and its throwable to the Android log under one fixed tag.
 */
package com.misaza.cupace.customview;

import android.util.Log;

public class ErrorLogger {
    private static final String TAG = "CutPasteFace";

    public static void log(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
