/*
 * Callbacks for one HTTP request's start, success data, failure and stop.
 */
package com.aldelin.lib.http.listener;

public interface HttpListener {

    void onStart();

    void onSuccess(String data);

    void onFailure(Throwable err);

    void onStop();
}
