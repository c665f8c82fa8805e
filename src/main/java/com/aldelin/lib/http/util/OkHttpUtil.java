/*
 * Holds one shared OkHttpClient and runs downloads and multipart uploads on it. A download uses a
 * copy of the client whose network interceptor reports progress. Its Call is kept in
 * downloadingCalls under the URL so cancelDownload can find it. Every enqueued call ends in
 * HttpCallback, which saves the body to a file or reads it as a string. It then reports success or
 * failure followed by onStop, posted to the main thread when mDelivery exists. HttpSender also
 * uses mergeUrlAndParams and the multipart builders.
 */
package com.aldelin.lib.http.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.aldelin.lib.http.HttpLibrary;
import com.aldelin.lib.http.body.PostKeyFile;
import com.aldelin.lib.http.body.ProgressRequestBody;
import com.aldelin.lib.http.body.ProgressResponseBody;
import com.aldelin.lib.http.error.ErrorHandler;
import com.aldelin.lib.http.error.HttpException;
import com.aldelin.lib.http.listener.HttpListener;
import com.aldelin.lib.http.listener.HttpLoadListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.platform.Platform;
import okhttp3.logging.HttpLoggingInterceptor;

public abstract class OkHttpUtil {

    /**
     * onResult treats a result equal to this marker as failure; failing paths pass it instead of a
     * body.
     */
    private static final String FALSE = "tag_false";
    private static final String TRUE = "true";
    /**
     * 10,000 ms, i.e. 10 seconds.
     */
    public static final long DEFAULT_MILLISECONDS = 10000;

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    public static final int maxCacheSize = 10 * 1024 * 1024;

    /**
     * volatile, so a client built by initClient is seen by OkHttp's callback threads.
     */
    private static volatile OkHttpClient mOkHttpClient;

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Form field name for files whose PostKeyFile gives no key.
     */
    private static String mPostFileKey = "files";
    private static Handler mDelivery;
    private static ErrorHandler mErrorHandler;

    private static final MediaType MEDIA_TYPE_ATTACH = MediaType.parse("application/octet-stream");

    /**
     * Maps each resolved download URL to its Call; a second download of the same URL replaces the
     * first entry.
     */
    private static Map<String, Call> downloadingCalls;

    private OkHttpUtil() {
        downloadingCalls = Collections.synchronizedMap(new HashMap<String, Call>());
        mDelivery = new Handler(Looper.getMainLooper());
    }

    /**
     * Adds a BASIC logging interceptor, which logs request and response lines, to the caller's
     * builder and builds the shared client. Must run before any request, as nothing else sets
     * mOkHttpClient.
     */
    public static void initClient(OkHttpClient.Builder b) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Platform.get().log(Log.WARN, message, null);
            }
        });
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        b.addInterceptor(loggingInterceptor);
        mOkHttpClient = b.build();
        // When a handler is set, HttpCallback.onFailure hands network errors to it instead of the
        // listener.
        mErrorHandler = HttpLibrary.getInstance().getHttpBodyFilter();
        // Every call's result, downloads included, reaches its listener on the main thread.
        mDelivery = new Handler(Looper.getMainLooper());
    }

    public static OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }


    static void downloadAsync(String url, String saveFilePath, HttpLoadListener httpListener) {
        // No body, so builderRequest makes a GET.
        Request request = builderRequest(url);
        //添加Response拦截
        OkHttpClient clone = addProgressResponseListener(mOkHttpClient, httpListener);
        // The copy from newBuilder shares the pool and dispatcher but carries its own progress
        // interceptor, so other requests are not reported to this listener.
        Call call = clone.newCall(request);

        if (downloadingCalls == null) {
            downloadingCalls = Collections.synchronizedMap(new HashMap<String, Call>());
        }
        downloadingCalls.put(url, call);
        call.enqueue(new HttpCallback(saveFilePath, httpListener));
    }

    static void cancelDownload(String url) {
        if (downloadingCalls == null) {
            downloadingCalls = Collections.synchronizedMap(new HashMap<String, Call>());
        }
        Call call = downloadingCalls.get(url);
        if (url != null && call != null) {
            // A call is marked executed once enqueued, so a running download is cancelled; the
            // entry is removed either way.
            if (call.isExecuted()) {
                call.cancel();
            }
            downloadingCalls.remove(url);
        }
    }

    private static Request builderRequest(String url) {
        return builderRequest(url, null);
    }

    /**
     * A null body leaves the builder's default GET; any body makes it a POST.
     */
    private static Request builderRequest(String url, RequestBody requestBody) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (requestBody != null) {
            builder.post(requestBody);
        }
        return builder.build();
    }

    static OkHttpClient addProgressResponseListener(OkHttpClient client, HttpLoadListener progressListener) {
        OkHttpClient.Builder b = client.newBuilder();
        // Wraps each response body in ProgressResponseBody with progressListener before it reaches
        // the callback.
        b.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), progressListener)).build();
            }
        });
        return b.build();
    }

    /**
     * Completes every enqueued call: a non-null downFilePath saves the body to that file,
     * otherwise the body is read as a string.
     */
    static class HttpCallback implements okhttp3.Callback {

        private String downFilePath;
        private HttpListener httpListener;

        public HttpCallback(HttpListener httpListener) {
            this(null, httpListener);
        }

        public HttpCallback(String downFilePath, HttpListener httpListener) {
            this.downFilePath = downFilePath;
            this.httpListener = httpListener;
        }

        /**
         * Removes the entry for the finished call's URL, so a later cancelDownload finds nothing
         * to cancel.
         */
        public void removeCall(String url) {
            if (url != null && downloadingCalls != null) {
                downloadingCalls.remove(url);
            }
        }

        /**
         * With a main-thread handler, success or failure and then onStop run on the main thread;
         * without one they run on OkHttp's callback thread. A null listener gets nothing.
         */
        public void onResult(final String result, final IOException ex) {
            if (httpListener == null) {
                return;
            }
            if (mDelivery != null) {
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        if (FALSE.equals(result)) {
                            httpListener.onFailure(ex);
                        } else {
                            httpListener.onSuccess(result);
                        }
                        httpListener.onStop();
                    }
                });
            } else {
                if (FALSE.equals(result)) {
                    httpListener.onFailure(ex);
                } else {
                    httpListener.onSuccess(result);
                }
                httpListener.onStop();
            }
        }

        /**
         * An error handler takes the exception first. If it throws HttpException, which must
         * extend IOException to pass here, the listener gets that instead. If it returns normally,
         * no listener callback is made here.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            try {
                if (mErrorHandler != null) {
                    mErrorHandler.handle(e);
                } else {
                    onResult(FALSE, e);
                }
            } catch (HttpException e1) {
                onResult(FALSE, e1);
            }
            removeCall(call.request().url().toString());
        }

        @Override
        public void onResponse(final Call call, Response response) throws IOException {
            try {
                String result;
                // An error status is a failure, and its body is neither a result nor a download.
                if (!response.isSuccessful()) {
                    response.close();
                    // Being an IOException, this reaches the catch below, so a 404 whose message
                    // is Not Found reports "HTTP 404 Not Found" through onFailure.
                    throw new HttpException(response.code(), "HTTP " + response.code() + " " + response.message());
                }
                if (this.downFilePath != null) {
                    // The whole body is written to the file on the callback thread before success
                    // is reported.
                    Util.write(response.body().byteStream(), new File(this.downFilePath));
                    result = this.downFilePath;
                } else {
                    result = getResultByResponse(response);
                }
                onResult(result, null);
            } catch (IOException e) {
                onResult(FALSE, e);
            }
            removeCall(call.request().url().toString());
        }
    }

    /**
     * string() reads the whole body into memory. A "closed" failure maps to HttpException
     * REQUEST_FAILURE, and any other exception is rethrown unchanged.
     */
    private static String getResultByResponse(Response response) throws IOException {
        String result = null;
        try {
            result = response.body().string();
        } catch (Exception e) {
            // a body that can no longer be read reports "closed"
            if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().equals("closed")) {
                throw new HttpException(HttpException.REQUEST_FAILURE);
            }
            throw e;
        }
        // The full body is logged through LogUtil.
        LogUtil.getInstance().e(result);
        return result;
    }

    /**
     * 带图片异步提交
     */
    public static void enqueueFilesWithPost(String s, Map<String, String> params, List<File> files, HttpListener httpListener) {
        mergeUrlAndParams(s, params);
        MultipartBody requestBody = getMultipartBuilder(params, files).build();
        Request request;
        // An HttpLoadListener gets upload progress through ProgressRequestBody; other listeners
        // get the plain body.
        if (httpListener instanceof HttpLoadListener) {
            request = builderRequest(s, new ProgressRequestBody(requestBody, (HttpLoadListener) httpListener));
        } else {
            request = builderRequest(s, requestBody);
        }
        startHttpRequestByCallback(request, httpListener);
    }

    /**
     * Appends params as a query without URL-encoding: {q=x, n=2}, in map order, gives "s?q=x&n=2",
     * and a null or empty map returns s unchanged. Entries with an empty key or value are left
     * out, so {q=x, n=""} gives "s?q=x&" with the separator already written.
     */
    public static String mergeUrlAndParams(String s, Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params == null || params.size() == 0) {
            builder.append(s);
        } else {
            builder.append(s);
            builder.append("?");
            Set<Map.Entry<String, String>> set = params.entrySet();
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    builder.append(key);
                    builder.append("=");
                    builder.append(value);
                    if (iterator.hasNext()) {
                        builder.append("&");
                    }
                }
            }
        }
        String str = builder.toString();
        LogUtil.getInstance().e(str);
        return str;
    }

    /**
     * Every file gets a null key, so all go under mPostFileKey; files must not be null.
     */
    public static MultipartBody.Builder getMultipartBuilder(Map<String, String> params, List<File> files) {
        List<PostKeyFile> postKeyFileList = new ArrayList<>();
        for (File file : files) {
            postKeyFileList.add(new PostKeyFile(null, file));
        }
        return getMultipartBuilderWithPostKey(params, postKeyFileList);
    }

    /**
     * Form fields come first, skipping empty keys or values; params must not be null. Files that
     * do not exist are skipped, and each remaining file is sent as octet-stream under its own
     * name.
     */
    public static MultipartBody.Builder getMultipartBuilderWithPostKey(Map<String, String> params, List<PostKeyFile> files) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        Set<Map.Entry<String, String>> set = params.entrySet();
        for (Map.Entry<String, String> entry : set) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                builder.addFormDataPart(key, value);
            }
        }
        for (PostKeyFile file : files) {
            if (!file.file.exists()) {
                continue;
            }
            LogUtil.getInstance().e(file.file.getAbsolutePath());
            builder.addFormDataPart(TextUtils.isEmpty(file.postKey) ? mPostFileKey : file.postKey, file.file.getName(), RequestBody.create(MEDIA_TYPE_ATTACH, file.file));
        }
        return builder;
    }

    /**
     * onStart is posted to the main looper before the call is enqueued, so it runs ahead of the
     * result, which onResult posts to the same looper.
     */
    private static void startHttpRequestByCallback(Request request, final HttpListener httpListener) {
        if (mDelivery == null) {
            mDelivery = new Handler(Looper.getMainLooper());
        }
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (httpListener != null) {
                    httpListener.onStart();
                }
            }
        });
        enqueue(request, new HttpCallback(httpListener));
    }

    private static void enqueue(Request request, Callback callback) {
        // Uses the shared client directly, with no progress interceptor.
        mOkHttpClient.newCall(request).enqueue(callback);
    }
}
