/*
 * Exposes the RetrofitUtil instance through a static shortcut in this package.
 */
package com.aldelin.lib.http.util;

public class HttpUtil {
    /**
     * 获取RetrofitUtil实例对象
     *
     * @return RetrofitUtil
     */
    public static RetrofitUtil getRetrofitUtils() {
        return RetrofitUtil.getInstance();
    }
}
