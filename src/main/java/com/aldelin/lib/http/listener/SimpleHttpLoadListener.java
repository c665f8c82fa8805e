package com.aldelin.lib.http.listener;

/**
 * An HttpLoadListener whose callbacks do nothing; override those that are needed.
 */
public class SimpleHttpLoadListener implements HttpLoadListener {

    @Override
    public void loading(int percent, long current, long total) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(String data) {
    }

    @Override
    public void onFailure(Throwable err) {
    }

    @Override
    public void onStop() {
    }
}
