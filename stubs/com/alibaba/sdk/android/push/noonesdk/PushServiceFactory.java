/*
 * Stand-in for the Alibaba cloud push SDK's PushServiceFactory (not served by any registry): its
 * push service binds an account locally and reports success; no push messages ever arrive.
 */
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

public class PushServiceFactory {

    private static final CloudPushService service = new CloudPushService() {
        @Override
        public void bindAccount(String account, CommonCallback callback) {
            if (account == null || account.isEmpty()) {
                callback.onFailed("INVALID_ACCOUNT", "account is empty");
            } else {
                callback.onSuccess(account);
            }
        }
    };

    public static CloudPushService getCloudPushService() {
        return service;
    }
}
