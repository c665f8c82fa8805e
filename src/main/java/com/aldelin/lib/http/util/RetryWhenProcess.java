/*
 * Used with RxJava's retryWhen: each upstream error becomes either a three-second timer, whose
 * emission re-subscribes the source, or an error that ends the chain. UnknownHostException and
 * ApiException are never retried. The attempt count lives in the instance, so streams sharing one
 * instance share one count.
 */
package com.aldelin.lib.http.util;

import android.util.Log;

import com.aldelin.lib.http.protocol.ApiException;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

/**
 * 自动重连处理逻辑
 * 服务器成功连接，但是维护请求，返回的是维护statue code，请求不应该重连
 */
public class RetryWhenProcess implements Function<Observable<? extends Throwable>, Observable<?>> {
    private static final int retryRange = 3;
    /**
     * Never reset, so once it reaches retryRange every later error on this instance passes
     * straight through.
     */
    private int retryNow = 0;
    private static final long mInterval = 3;

    public RetryWhenProcess() {
    }

    @Override
    public Observable<?> apply(Observable<? extends Throwable> observable) {
        return observable
                .flatMap(new Function<Throwable, Observable<?>>() {
                    @Override
                    public Observable<?> apply(Throwable throwable) {
                        // The number logged is this failure's ordinal, taken before the increment
                        // below.
                        Log.e("", "已经失败 " + (retryNow + 1) + " 次：" + throwable.getMessage());
                        // The count goes up before the comparison. The first failure makes it 1
                        // and the second 2, so both retry; the third makes it 3 and passes the
                        // error on. That allows three attempts in all.
                        if (++retryNow < retryRange && !(throwable instanceof UnknownHostException) && !(throwable instanceof ApiException)) {
                            // When this Observable calls onNext, the original
                            // Observable will be retried (i.e. re-subscribed).
                            return Observable.timer(mInterval, TimeUnit.SECONDS);
                        }
                        // Max retries hit. Just pass the error along.
                        return Observable.error(throwable);
                    }
                });

    }
}
