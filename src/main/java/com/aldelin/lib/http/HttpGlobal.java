/*
 * Library-wide defaults: timeouts counted in seconds, and a base URL that build() fills in.
 */
package com.aldelin.lib.http;

/**
 * 定义了一些全局变量等信息
 */
public class HttpGlobal {

    protected static final int DEFAULT_CONNECT_TIMEOUT = 30;
    protected static final int DEFAULT_READ_TIMEOUT = 60;
    protected static final int DEFAULT_WRITE_TIMEOUT = 60;
    public static String baseUrl;

}
