package com.aldelin.lib.util;

import android.content.Context;

/**
 * Holds the application context for the library's helpers (Tip, downloads).
 */
public class UtilLibrary {

    private static Context context;

    public static void init(Context context) {
        UtilLibrary.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
