/*
 * Writes error-level logs under one tag through a shared instance.
 */
package com.aldelin.lib.http.util;

import android.util.Log;

/**
 * The HTTP library's logger.
 */
public class LogUtil {

    private static final String TAG = "lib.http";
    private static final LogUtil instance = new LogUtil();

    public static LogUtil getInstance() {
        return instance;
    }

    public void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public void e(Throwable throwable) {
        // getMessage may be null; valueOf turns it into text, and the stack trace is logged as
        // well.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
