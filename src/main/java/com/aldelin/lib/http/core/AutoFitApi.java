/*
 * Retrofit service with each request in Observable and Call form. The GET and POST variants put
 * the relative path into "{url}" with encoding switched off, so slashes in it are kept, and send
 * the map as query parameters. The body variants take a full or relative URL through @Url.
 */
package com.aldelin.lib.http.core;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * 增加RXjava可选类型
 */

public interface AutoFitApi {

    @GET("{url}")
    Observable<String> doGet(@Path(value = "url", encoded = true) String url, @QueryMap Map<String, String> maps);

    /**
     * Even for POST the map goes into the query string, not a form body.
     */
    @POST("{url}")
    Observable<String> doPost(@Path(value = "url", encoded = true) String url, @QueryMap Map<String, String> maps);

    @POST
    Observable<String> doPostWithRequestBody(@Url String url, @Body RequestBody body);

    @GET("{url}")
    Call<String> doGetByCall(@Path(value = "url", encoded = true) String url, @QueryMap Map<String, String> maps);

    @POST("{url}")
    Call<String> doPostByCall(@Path(value = "url", encoded = true) String url, @QueryMap Map<String, String> maps);

    @POST
    Call<String> doPostWithByCallRequestBody(@Url String url, @Body RequestBody body);

}
