/*
 * Caches one Retrofit built on HttpGlobal.baseUrl and the client from OkHttpUtil, and runs RxJava
 * observables through an executor that can show a waiting dialog. getRetrofit is synchronized, so
 * the cached instance is checked and replaced under one lock. execute reads the executor class
 * from HttpLibrary on every call.
 */
package com.aldelin.lib.http.util;

import android.support.v7.app.AppCompatActivity;

import com.aldelin.lib.http.HttpGlobal;
import com.aldelin.lib.http.HttpLibrary;
import com.aldelin.lib.http.retrofit.convert.ApiGsonConverterFactory;
import com.aldelin.lib.http.retrofit.view.MyRetrofitDialogExecute;
import com.aldelin.lib.http.retrofit.view.RetrofitDialogExecute;

import io.reactivex.Observable;
import io.reactivex.Observer;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * The shared Retrofit on HttpGlobal.baseUrl and the library's client, and the way requests run
 * with the waiting dialog.
 */
public class RetrofitUtil {

    private static final RetrofitUtil instance = new RetrofitUtil();
    /**
     * Guarded by the lock of getRetrofit, and null until that method is first called.
     */
    private static Retrofit retrofit;

    public static RetrofitUtil getInstance() {
        return instance;
    }

    /**
     * Built again whenever the base URL or the client has changed since the last call.
     */
    public static synchronized Retrofit getRetrofit() {
        OkHttpClient client = OkHttpUtil.getOkHttpClient();
        // The client is compared by identity, so a new OkHttpClient from OkHttpUtil forces a
        // rebuild even when its settings match.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(HttpGlobal.baseUrl)
                || retrofit.callFactory() != client) {
            // Retrofit.Builder throws when the base URL's path does not end in a slash.
            retrofit = new Retrofit.Builder()
                    .baseUrl(HttpGlobal.baseUrl)
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ApiGsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static void executeWithDialog(AppCompatActivity activity, Observable observable, Observer observer) {
        execute(activity, true, observable, observer);
    }

    /**
     * Runs the request through the executor class that HttpLibrary names, else
     * MyRetrofitDialogExecute.
     */
    public static void execute(AppCompatActivity activity, boolean withDialog, Observable observable, Observer observer) {
        RetrofitDialogExecute execute;
        Class<? extends RetrofitDialogExecute> type = HttpLibrary.getInstance().getRetrofitDialogExecuteClass();
        try {
            // newInstance needs a public no-argument constructor; any failure here falls back to
            // the default executor.
            execute = type != null ? type.newInstance() : new MyRetrofitDialogExecute();
        } catch (Exception e) {
            execute = new MyRetrofitDialogExecute();
        }
        execute.setActivity(activity);
        execute.setHaveDialog(withDialog);
        // The activity and the dialog flag are set first so that execute sees them.
        execute.execute(observable, observer);
    }
}
