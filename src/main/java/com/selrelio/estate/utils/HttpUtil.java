package com.selrelio.estate.utils;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * A plain GET outside the app's API (the weather service).
 */
public class HttpUtil {

    private static final OkHttpClient client = new OkHttpClient();

    public static void sendOkHttpRequest(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
