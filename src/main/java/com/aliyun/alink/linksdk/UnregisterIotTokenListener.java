/*
 * Leaves the stored iot token untouched when the logout fails. Either way the result is logged and
 * reported to StatTracker before the caller's callback, which may be null, is told.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.ARequest;
import com.aliyun.alink.sdk.net.anet.api.AResponse;
import com.aliyun.alink.sdk.net.anet.api.IOnCallListener;

/**
 * mtop.openalink.auth.user.logout 的回调: 成功时清除本地iot token, 再通知调用方
 */
final class UnregisterIotTokenListener implements IOnCallListener {
    final IotTokenManager.IotTokenCallback callback;

    UnregisterIotTokenListener(IotTokenManager.IotTokenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(ARequest request, AResponse response) {
        ALog.i(IotTokenManager.TAG, "unregisterIotToken successfully");
        StatTracker.reportSuccess("TotToken.unregisterIotToken");
        // The callback gets the token that was just given up.
        String token = IotTokenManager.getIotToken();
        IotTokenManager.clearIotToken();
        // A null callback means no one waits for the answer; the token is still cleared and the
        // success is still reported.
        if (callback != null) {
            callback.onSuccess(token);
        }
    }

    @Override
    public void onFailed(ARequest request, AError error) {
        ALog.e(IotTokenManager.TAG, "fail to unregisterIotToken, code=" + error.getCode() + ", msg" + error.getMsg());
        StatTracker.reportFailure("TotToken.unregisterIotToken", error.getCode(), error.getMsg());
        // On failure the failure is logged and counted even when no callback was given.
        if (callback != null) {
            callback.onFailed(error.getCode(), error.getMsg());
        }
    }

    @Override
    public boolean needUISafety() {
        return false;
    }
}
