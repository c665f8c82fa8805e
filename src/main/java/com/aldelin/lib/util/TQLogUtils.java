/*
 * Logs errors under a fixed tag; a null message prints as null.
 */
package com.aldelin.lib.util;

import android.util.Log;

public class TQLogUtils {

    private static final String TAG = "aldelin";

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
