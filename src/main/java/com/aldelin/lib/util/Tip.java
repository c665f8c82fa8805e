package com.aldelin.lib.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A short toast on the application context; a call from a worker thread is posted to the main one.
 */
public class Tip {

    public static void show(final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(UtilLibrary.getContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show(message);
                }
            });
        }
    }
}
