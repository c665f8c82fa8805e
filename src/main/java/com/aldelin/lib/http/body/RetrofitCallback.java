/*
 * Callback for a raw response body call: success, failure, and loading progress given as total and
 * progress.
 */
package com.aldelin.lib.http.body;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 扩展的接口
 *
 * @param <T>
 */
public interface RetrofitCallback<T> {

    void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response);

    void onFailure(Call<ResponseBody> call, Throwable t);

    void onLoading(long total, long progress);
}
