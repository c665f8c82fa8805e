/*
 * Package helpers: a buffered stream copy that always closes both ends, a network check, and a
 * short toast. The last two read the Context held by HttpLibrary.
 */
package com.aldelin.lib.http.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.aldelin.lib.http.HttpLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Util {

    /**
     * Closes the created stream via the overload below.
     */
    static void write(InputStream is, File file) throws IOException {
        // If FileOutputStream throws, the overload is never reached and the input stream stays
        // open.
        write(is, new FileOutputStream(file));
    }

    /**
     * Copies in 8 KB chunks and then closes both streams, also when an IOException stops the copy.
     */
    static void write(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8 * 1024];
        int readLen;
        try {
            while ((readLen = is.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, readLen);
            }
        } finally {
            is.close();
            os.close();
        }
    }

    /**
     * Returns true when HttpLibrary has no context, so an unknown state is treated as connected.
     * It returns false only when there is no active network or it reports as unavailable.
     */
    static boolean validationNetwork() {
        Context context = HttpLibrary.getInstance().getContext();
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isAvailable())
                return false;
        }
        return true;
    }

    /**
     * Toast.makeText needs a thread with a Looper, so this is meant for the main thread.
     */
    static void show(String msg) {
        Context context = HttpLibrary.getInstance().getContext();
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
