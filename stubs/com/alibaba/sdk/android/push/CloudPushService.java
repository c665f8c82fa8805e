/*
 * Stand-in for the Alibaba cloud push SDK's CloudPushService, which no registry serves: a push
 * service is not rebuilt here. Only the member this project calls.
 */
package com.alibaba.sdk.android.push;

public interface CloudPushService {

    void bindAccount(String account, CommonCallback callback);
}
