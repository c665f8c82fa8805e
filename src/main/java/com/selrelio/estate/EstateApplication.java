package com.selrelio.estate;

import android.app.Application;

import com.aldelin.lib.http.HttpLibrary;
import com.aldelin.lib.util.UtilLibrary;

/**
 * Sets up the library before any screen runs: the context for Tip and the downloads, and the HTTP
 * client on the API host of the api_host setting.
 */
public class EstateApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        UtilLibrary.init(this);
        HttpLibrary.getInstance()
                .setContext(this)
                .setApiHost(getString(R.string.api_host))
                .build();
    }
}
