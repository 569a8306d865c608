/*
 * Works on IotTokenManager's static state. It writes the registering flag, and on failure it
 * copies the shared callbacks list while holding that list's lock. On success the same callback is
 * handed back to registration.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.ArrayList;
import java.util.List;

/**
 * AlinkLoginBusiness.refreshSession 的回调: 会话刷新后用新会话重新注册iot token;
 * 刷新失败时结束注册状态并通知所有等待者
 */
final class RefreshSessionListener implements IAlinkLoginCallback {
    final IotTokenManager.IotTokenCallback callback;

    RefreshSessionListener(IotTokenManager.IotTokenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        ALog.d(IotTokenManager.TAG, "refreshSession successfully, register iot token again");
        // registerIotToken keeps registering set until RegisterIotTokenListener answers.
        IotTokenManager.registerIotToken(callback);
    }

    @Override
    public void onFailure(int code, String message) {
        // The flag is cleared first, so registration is already over by the time any callback
        // hears of the failure.
        IotTokenManager.registering = false;
        ALog.e(IotTokenManager.TAG, "fail to refreshSession, code=" + code + ", msg" + message);
        StatTracker.reportFailure("TotToken.refreshSession", code, message);
        // The list is copied under the lock so that onFailed runs outside it. The listener's own
        // callback is added only when it is not already queued, so it is told once.
        List<IotTokenManager.IotTokenCallback> list = new ArrayList<>();
        synchronized (IotTokenManager.callbacks) {
            list.addAll(IotTokenManager.callbacks);
        }
        if (callback != null && !list.contains(callback)) {
            list.add(callback);
        }
        for (IotTokenManager.IotTokenCallback c : list) {
            c.onFailed(code, message);
        }
    }
}
