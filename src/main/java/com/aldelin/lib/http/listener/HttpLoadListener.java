package com.aldelin.lib.http.listener;

/**
 * An HttpListener that is also told the progress of a transfer.
 */
public interface HttpLoadListener extends HttpListener {

    void loading(int percent, long current, long total);
}
