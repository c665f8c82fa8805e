/*
 * Holds two optional settings for HTTP calls, a response body filter and the form key for posted
 * files; each getter returns a default while its field is null, so neither getter ever returns
 * null.
 */
package com.aldelin.lib.http;

import android.content.Context;

import com.aldelin.lib.http.core.HttpBodyFilter;
import com.aldelin.lib.http.core.SimpleHttpBodyFilterImpl;

public class HttpBuilder {

    private HttpBodyFilter mHttpBodyFilter;
    private String postFileKey;

    public HttpBuilder(Context context, String api_host) {

    }

    public HttpBodyFilter getHttpBodyFilter() {
        // While unset, a new default filter is built on every call and not stored, so repeated
        // calls return different instances.
        if (mHttpBodyFilter == null)
            return new SimpleHttpBodyFilterImpl();
        return mHttpBodyFilter;
    }

    public void setHttpBodyFilter(HttpBodyFilter httpBodyFilter) {
        this.mHttpBodyFilter = httpBodyFilter;
    }

    public String getPostFileKey() {
        if (postFileKey == null)
            return "files";
        return postFileKey;
    }

    public void setPostFileKey(String postFileKey) {
        this.postFileKey = postFileKey;
    }
}
