/*
 * Static facade over the HTTP layer. Every request first calls validationNetwork, which throws
 * HttpException when there is no network and creates the Retrofit AutoFitApi on first use. The
 * ByCall methods and the first post block and return the body string. The activity-based get and
 * post deliver through an HttpListener via RetrofitUtil. File uploads and downloads go to
 * OkHttpUtil with URLs resolved by HttpLibrary.getRealUrl.
 */
package com.aldelin.lib.http.util;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.aldelin.lib.http.HttpLibrary;
import com.aldelin.lib.http.core.AutoFitApi;
import com.aldelin.lib.http.error.HttpException;
import com.aldelin.lib.http.listener.HttpListener;
import com.aldelin.lib.http.listener.HttpLoadListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import retrofit2.Call;

public class HttpSender {

    private static AutoFitApi autoFitApi;

    /**
     * Sends params as a multipart form with no files and blocks until the response arrives. A
     * missing network returns null rather than throwing, while other I/O errors from execute
     * propagate.
     */
    public static String post(String s, Map<String, String> params) throws IOException {
        try {
            validationNetwork();
            OkHttpUtil.mergeUrlAndParams(s, params);
            MultipartBody.Builder multipartBuilder = OkHttpUtil.getMultipartBuilder(params, new ArrayList<File>());
            MultipartBody requestBody = multipartBuilder.build();

            Call<String> call = autoFitApi.doPostWithByCallRequestBody(s, requestBody);
            // Retrofit's body() is null for a non-2xx response, so callers can get null here too.
            return call.execute().body();
        } catch (HttpException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the first post, a missing network throws HttpException to the caller.
     */
    public static String getByCall(String url, Map<String, String> paramsMap) throws Exception {
        validationNetwork();
        Call<String> call = autoFitApi.doGetByCall(url, paramsMap);
        return call.execute().body();
    }

    public static String postByCall(String url, Map<String, String> paramsMap) throws Exception {
        validationNetwork();
        Call<String> call = autoFitApi.doPostByCall(url, paramsMap);
        return call.execute().body();
    }

    public static void get(AppCompatActivity activity, String url, Map<String, String> paramsMap, final HttpListener httpListener) {
        try {
            validationNetwork();
            // A null map becomes empty so the API call always gets a map.
            if (paramsMap == null) {
                paramsMap = new HashMap<>();
            }
            // Each value is handed to onSuccess and each error to onFailure; onSubscribe and
            // onComplete do nothing.
            RetrofitUtil.executeWithDialog(activity, autoFitApi.doGet(url, paramsMap), new Observer<String>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(String value) {
                    httpListener.onSuccess(value);
                }

                @Override
                public void onError(Throwable e) {
                    httpListener.onFailure(e);
                }

                @Override
                public void onComplete() {

                }
            });
        } catch (HttpException e) {
            // Offline failures reach the same listener instead of being thrown.
            httpListener.onFailure(e);
        }
    }

    public static void post(AppCompatActivity activity, String s, Map<String, String> params, final HttpListener httpListener) {
        try {
            validationNetwork();
            OkHttpUtil.mergeUrlAndParams(s, params);
            MultipartBody.Builder multipartBuilder = OkHttpUtil.getMultipartBuilder(params, new ArrayList<File>());
            MultipartBody requestBody = multipartBuilder.build();
            RetrofitUtil.executeWithDialog(activity, autoFitApi.doPostWithRequestBody(s, requestBody), new Observer<String>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(String value) {
                    httpListener.onSuccess(value);
                }

                @Override
                public void onError(Throwable e) {
                    httpListener.onFailure(e);
                }

                @Override
                public void onComplete() {

                }
            });
        } catch (HttpException e) {
            httpListener.onFailure(e);
        }
    }

    /**
     * Uploads files asynchronously through OkHttp rather than Retrofit; progress is reported when
     * the listener is an HttpLoadListener.
     */
    public static void post(String method, Map<String, String> param, List<File> fileParam, HttpListener httpListener) {
        try {
            validationNetwork();
            OkHttpUtil.enqueueFilesWithPost(HttpLibrary.getRealUrl(method), param, fileParam, httpListener);
        } catch (HttpException e) {
            httpListener.onFailure(e);
        }
    }

    /**
     * url is a string resource id, resolved with the library's context.
     */
    public static void downloadFile(int url, String saveFilePath, HttpLoadListener httpListener) {
        downloadFile(HttpLibrary.getInstance().getContext().getString(url), saveFilePath, httpListener);
    }

    public static void downloadFile(String url, String saveFilePath, HttpLoadListener httpListener) {
        try {
            validationNetwork();
            // The call is kept under the resolved URL, which cancelDownloadFile resolves the same way.
            OkHttpUtil.downloadAsync(HttpLibrary.getRealUrl(url), saveFilePath, httpListener);
        } catch (HttpException e) {
            httpListener.onFailure(e);
        }
    }

    /**
     * Has no network check, so a download can be stopped while offline.
     */
    public static void cancelDownloadFile(String url) {
        OkHttpUtil.cancelDownload(HttpLibrary.getRealUrl(url));
    }

    private static Handler mDelivery;

    /**
     * Created lazily on first call and bound to the main looper.
     */
    public static Handler getHandler() {
        if (mDelivery == null) {
            mDelivery = new Handler(Looper.getMainLooper());
        }
        return mDelivery;
    }

    /**
     * The network is checked before the API is built, so an offline first call leaves autoFitApi
     * null until a later call finds a network.
     */
    public static void validationNetwork() throws HttpException {
        if (!Util.validationNetwork()) {
            throw new HttpException(HttpException.NETWORK_NOT_AVAILABLE);
        }
        if (autoFitApi == null) {
            autoFitApi = RetrofitUtil.getRetrofit().create(AutoFitApi.class);
        }
    }
}
