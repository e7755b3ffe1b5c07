/*
 * Sends keyboard errors, with their exception, and warnings to the Android log under one tag.
 */
package com.calrotor.keyboardplus;

import android.util.Log;

/**
 * Writes the keyboard's unexpected states to the Android log.
 */
public class LatinImeLogger {
    private static final String TAG = "LatinImeLogger";

    public static void logOnException(String metaData, Throwable e) {
        Log.e(TAG, metaData, e);
    }

    public static void logOnWarning(String warning) {
        Log.w(TAG, warning);
    }
}
