package com.aldelin.lib.http.util.fileup.api;

import android.support.v7.app.AppCompatActivity;

import com.aldelin.lib.http.HttpLibrary;
import com.aldelin.lib.http.core.AutoFitApi;
import com.aldelin.lib.http.util.RetrofitUtil;

import io.reactivex.Observer;
import okhttp3.MultipartBody;

/**
 * Posts a multipart body to an action of the API host, with or without the waiting dialog.
 */
public class FileUpLoadApiHandle {

    private final AppCompatActivity activity;

    public FileUpLoadApiHandle(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void upFileLoader(boolean withDialog, String action, MultipartBody body, Observer<String> observer) {
        AutoFitApi api = RetrofitUtil.getRetrofit().create(AutoFitApi.class);
        RetrofitUtil.execute(activity, withDialog, api.doPostWithRequestBody(HttpLibrary.getRealUrl(action), body), observer);
    }
}
