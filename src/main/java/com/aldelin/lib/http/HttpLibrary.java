/*
 * Configures the shared OkHttp client as a lazily created singleton. Setters for context, api
 * host, timeouts, interceptors and cookie jar all change one OkHttpClient.Builder and return this
 * so they can be chained. build() then initialises the client through OkHttpUtil, derives the base
 * URL from the api host and configures RxDownload. setContext and setApiHost belong before
 * build(), because build() uses the context for the default cookie store and for RxDownload and
 * reads the api host for the base URL. getRealUrl joins a host and a relative path.
 */
package com.aldelin.lib.http;

import android.content.Context;
import android.text.TextUtils;

import com.aldelin.lib.http.cookie.CookiesManager;
import com.aldelin.lib.http.core.HttpBodyFilter;
import com.aldelin.lib.http.core.SimpleHttpBodyFilterImpl;
import com.aldelin.lib.http.retrofit.view.RetrofitDialogExecute;
import com.aldelin.lib.http.util.HttpConfigSupport;
import com.aldelin.lib.http.util.OkHttpUtil;
import com.aldelin.lib.http.util.RetrofitUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import zlc.season.rxdownload2.RxDownload;

/**
 * OkHttpLibrary 入口，用于读取一些配置信息并暂存;
 * 提供一些必要的方法
 */
public class HttpLibrary {

    /**
     * httpPre 的格式，%s 为 api_host
     */
    private static final String httpPre = "http://%s/";
    /**
     * 写死一个斜杠，用于拼接地址时的路径分隔
     */
    private static final String char_http_pre = "/";
    /**
     * 上下文对象
     */
    private Context mContext;
    /**
     * okHttpClient.Builder
     */
    private OkHttpClient.Builder okHttpBuilder;
    /**
     * api_host
     */
    private String api_host;
    /**
     * HttpBodyFilter
     */
    private HttpBodyFilter mHttpBodyFilter;
    /**
     * 此处使用单例模式
     */
    private static volatile HttpLibrary mInstance = null;
    /**
     * Null until setCookie or build() sets it; build() installs its own store only when this is
     * still null.
     */
    private CookieJar cookieJar;
    private Class<? extends RetrofitDialogExecute> retrofitDialogExecuteClass;

    /**
     * Defaults are applied here, before any setter runs, so a later setConnectTimeout and the like
     * overrides them.
     */
    private HttpLibrary() {
        this.okHttpBuilder = new OkHttpClient.Builder();
        setDefaultTimeout();
    }

    /**
     * 获取单例对象
     *
     * @return 导出的HttpLibrary对象，是一个单例的对象
     */
    public static HttpLibrary getInstance() {
        // Double-checked locking; the volatile field plus the second null check inside the lock
        // mean concurrent first calls create only one instance.
        if (mInstance == null) {
            synchronized (HttpLibrary.class) {
                if (mInstance == null) {
                    mInstance = new HttpLibrary();
                }
            }
        }
        return mInstance;
    }

    /**
     * 返回OkHttpClient.Builder ，便于各端自定义
     *
     * @return
     */
    public OkHttpClient.Builder getOkHttpBuilder() {
        return okHttpBuilder;
    }


    /**
     * 进行OkHttp真正的创建
     */
    public void build() {
        // A jar supplied through setCookie is kept; otherwise a CookiesManager is bound to
        // mContext, which therefore must already be set.
        if (cookieJar == null) {
            cookieJar = new CookiesManager(mContext);
            okHttpBuilder.cookieJar(cookieJar);
        }
        // Replaced on each build(), and getHttpBodyFilter() returns null until build() has run.
        mHttpBodyFilter = new SimpleHttpBodyFilterImpl();
        try {
            OkHttpUtil.initClient(okHttpBuilder);
            // The api host is a plain host such as "a.com", which becomes "http://a.com/".
            HttpGlobal.baseUrl = getHttpPre();
            new HttpConfigSupport().saveApiHost(HttpGlobal.baseUrl);
        } catch (Exception e) {
            e.printStackTrace();
            // Only unchecked exceptions can reach here, so they are rethrown after logging, and
            // the RxDownload setup below is then skipped.
            throw e;
        }
        // Runs after the client is initialised and reuses the Retrofit instance from RetrofitUtil
        // for downloads.
        RxDownload.getInstance(mContext)
                //RxDownload全局配置
                .retrofit(RetrofitUtil.getRetrofit());
    }

    /**
     * 设置Context，便于进行一些本地化的操作
     *
     * @param context
     * @return
     */
    public HttpLibrary setContext(Context context) {
        this.mContext = context;
        return this;
    }

    /**
     * 获取Context
     *
     * @return
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * 获取HttpBodyFilter
     *
     * @return
     */
    public HttpBodyFilter getHttpBodyFilter() {
        return mHttpBodyFilter;
    }

    /**
     * 设置api_host
     *
     * @param api_host
     */
    public HttpLibrary setApiHost(String api_host) {
        this.api_host = api_host;
        return this;
    }

    public HttpLibrary addInterceptor(Interceptor interceptor) {
        this.okHttpBuilder.addInterceptor(interceptor);
        return this;
    }

    /**
     * 获取api_host
     *
     * @return
     */
    public String getApiHost() {
        return api_host;
    }

    /**
     * Applies 30 seconds for connect and 60 seconds each for read and write.
     */
    private void setDefaultTimeout() {
        //统一设定默认Timeout时间
        okHttpBuilder.connectTimeout(HttpGlobal.DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS);
        okHttpBuilder.readTimeout(HttpGlobal.DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS);
        okHttpBuilder.writeTimeout(HttpGlobal.DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * 设置连接超时时间
     *
     * @param connectTimeout
     */
    public HttpLibrary setConnectTimeout(int connectTimeout) {
        okHttpBuilder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        return this;
    }


    public HttpLibrary setReadTimeout(int readTimeout) {
        okHttpBuilder.readTimeout(readTimeout, TimeUnit.SECONDS);
        return this;
    }


    public HttpLibrary setWriteTimeout(int writeTimeout) {
        okHttpBuilder.writeTimeout(writeTimeout, TimeUnit.SECONDS);
        return this;
    }

    /**
     * 设置cookie
     *
     * @param cookieJar
     */
    public HttpLibrary setCookie(CookieJar cookieJar) {
        this.cookieJar = cookieJar;
        okHttpBuilder.cookieJar(this.cookieJar);
        return this;
    }

    /**
     * 获取cookie
     */
    public CookieJar getCookie() {
        return cookieJar;
    }

    /**
     * 核心的地址获取，获取准确的地址
     *
     * @param apiHost
     * @param url
     * @return
     */
    public static String getRealUrl(String apiHost, String url) {
        // An empty host falls back to the base URL, which is set only by build().
        if (TextUtils.isEmpty(apiHost)) {
            apiHost = HttpGlobal.baseUrl;
        }
        if (TextUtils.isEmpty(url))
            return null;
        // Any URL starting with "http", including "https", is taken as absolute and returned
        // unchanged.
        if (url.startsWith("http")) {
            return url;
        } else {
            url = url.replace("\\", char_http_pre);
            if (apiHost.endsWith(char_http_pre) && !url.startsWith(char_http_pre)) {
                return apiHost + url;
            } else if (!apiHost.endsWith(char_http_pre) && url.startsWith(char_http_pre)) {
                return apiHost + url;
            } else if (apiHost.endsWith(char_http_pre) && url.startsWith(char_http_pre)) {
                return apiHost + url.substring(1);
            } else {
                return apiHost + char_http_pre + url;
            }
        }
    }

    public static String getRealUrl(String url) {
        return getRealUrl(null, url);
    }

    /**
     * 获取httpPre
     *
     * @return String
     */
    public static String getHttpPre() {
        return String.format(httpPre, getInstance().getApiHost());
    }

    public Class<? extends RetrofitDialogExecute> getRetrofitDialogExecuteClass() {
        return retrofitDialogExecuteClass;
    }

    public void setRetrofitDialogExecuteClass(Class<? extends RetrofitDialogExecute> retrofitDialogExecuteClass) {
        this.retrofitDialogExecuteClass = retrofitDialogExecuteClass;
    }
}
