/*
 * Default filter: it logs a non-empty body at warn level and returns it, rejects an empty one with
 * code -1, turns each IOException into an HttpException and returns files unchanged.
 */
package com.aldelin.lib.http.core;

import android.text.TextUtils;
import android.util.Log;

import com.aldelin.lib.http.error.HttpException;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * SimpleHttpBodyFilterImpl 用于格式化输出Httpbody流
 */
public class SimpleHttpBodyFilterImpl implements HttpBodyFilter {

    private static final String OKHttp_Tag = "OKHttp.Lib";


    /**
     * 默认的格式化body
     *
     * @param responseBody
     * @return
     * @throws HttpException
     */
    @Override
    public String filter(String responseBody) throws HttpException {
        // TextUtils.isEmpty is true for both null and "", so either one raises the -1 error.
        if (TextUtils.isEmpty(responseBody)) {
            throw new HttpException(-1, "服务器返回信息为空");
        } else {
            Log.w(OKHttp_Tag, responseBody);
        }
        return responseBody;
    }

    /**
     * 统一调用通道
     *
     * @param e
     * @throws HttpException
     */
    @Override
    public void handle(IOException e) throws HttpException {
        // Every branch throws, so this method never returns normally.
        if (e instanceof SocketTimeoutException) {//判断超时异常
            throw new HttpException(408, HttpException.TIMEOUT_MSG);

        } else if (e instanceof ConnectException) {//判断连接异常
            throw new HttpException(HttpException.CONNECT_EXCEPTION);

        } else if (e instanceof UnknownHostException) {//判断域名无法解析
            throw new HttpException(HttpException.NETWORK_NOT_NORMAL);

        } else if (e instanceof InterruptedIOException) {
            throw new HttpException(HttpException.THREAD_INTERRUPTED);
        } else if (e.getMessage() != null && e.getMessage().startsWith("unexpected end of stream")) {
            throw new HttpException(HttpException.REQUEST_FAILURE);
        } else {
            throw new HttpException(e.getMessage());
        }
    }

    @Override
    public File filter(File file) throws HttpException {
        // No check is made; the file is passed through as given.
        return file;
    }
}
