/*
 * Saves and reads the API host in a private shared-preferences file opened with the library's
 * context.
 */
package com.aldelin.lib.http.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldelin.lib.http.HttpLibrary;

public class HttpConfigSupport {

    private final static String key_api_host = "http.config.api_host";
    private final static String pref_name = "lib.http.config";

    public void saveApiHost(String host) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putString(key_api_host, host);
        // commit writes synchronously on the calling thread; its success flag is not checked.
        edit.commit();
    }

    private String readHttpConfig() {
        SharedPreferences pref = getSharedPreferences();
        // Returned until a host has been saved.
        return pref.getString(key_api_host, "http://127.0.0.1");
    }

    private SharedPreferences getSharedPreferences() {
        return HttpLibrary.getInstance().getContext().getSharedPreferences(pref_name, Context.MODE_PRIVATE);
    }

    public String getApiHost() {
        return readHttpConfig();
    }


}
