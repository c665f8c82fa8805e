/*
 * Carries a numeric code and, as its message, text meant for the user; the constants are the stock
 * Chinese messages for common network failures.
 */
package com.aldelin.lib.http.error;

import java.io.IOException;

/**
 * An HTTP failure with the message that the user is shown.
 */
public class HttpException extends IOException {

    public static final String TIMEOUT_MSG = "网络请求超时，请稍后重试";
    public static final String CONNECT_EXCEPTION = "服务器连接失败，请稍后重试";
    public static final String NETWORK_NOT_NORMAL = "网络异常，请检查网络设置";
    public static final String NETWORK_NOT_AVAILABLE = "网络不可用，请检查网络连接";
    public static final String THREAD_INTERRUPTED = "请求已中断";
    public static final String REQUEST_FAILURE = "请求失败，请重试";
    public static final String SOCKET_EXCEPTION = "网络连接异常，请重试";
    public static final String ACCOUNT_INVALIDATION = "帐号失效，请重新登录";

    private final int code;

    public HttpException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public HttpException(String msg) {
        // When no code is given the exception holds -1, so getCode can tell these failures apart
        // from coded ones.
        this(-1, msg);
    }

    public int getCode() {
        return code;
    }
}
