/*
 * Receives the server's reply to the iot token login call. It parses the token from the JSON body,
 * saves it through IotTokenManager and clears the registering flag. It then notifies every
 * registered callback plus the one passed to this call. A body that fails to parse is routed to
 * onFailed, so each reply ends in exactly one of the two notifications.
 */
package com.aliyun.alink.linksdk;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.ARequest;
import com.aliyun.alink.sdk.net.anet.api.AResponse;
import com.aliyun.alink.sdk.net.anet.api.IOnCallListener;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;

import java.util.ArrayList;
import java.util.List;

final class RegisterIotTokenListener implements IOnCallListener {
    final IotTokenManager.IotTokenCallback callback;

    RegisterIotTokenListener(IotTokenManager.IotTokenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(ARequest request, AResponse response) {
        ALog.i(IotTokenManager.TAG, "registerIotToken successfully");
        StatTracker.reportSuccess("TotToken.registerIotToken");
        TransitoryResponse res = (TransitoryResponse) response;
        // Assumes the response is a TransitoryResponse whose data is a JSON string. A wrong type
        // throws a ClassCastException outside the try block.
        String data = (String) res.data;
        String token;
        try {
            // Null data or non-JSON text throws here, and the reply is handled as a failure with a
            // blank AError.
            token = JSONObject.parseObject(data).getString("token");
        } catch (Exception e) {
            onFailed(request, new AError());
            return;
        }
        // Saving the token before clearing the flag means a callback that reads getIotToken sees
        // the new value.
        IotTokenManager.saveIotToken(token);
        IotTokenManager.registering = false;

        List<IotTokenManager.IotTokenCallback> list = new ArrayList<>();
        // Callbacks are copied under the lock and called outside it, so a callback can add or
        // remove listeners without a ConcurrentModificationException.
        synchronized (IotTokenManager.callbacks) {

            list.addAll(IotTokenManager.callbacks);
        }
        // The per-call callback is appended only when it is not already registered, so it is
        // notified once, not twice.
        if (callback != null && !list.contains(callback)) {
            list.add(callback);
        }
        for (IotTokenManager.IotTokenCallback callback : list) {
            callback.onSuccess(token);
        }

    }

    @Override
    public void onFailed(ARequest request, AError error) {
        // The flag is cleared first so callers notified of the failure can start a new
        // registration at once.
        IotTokenManager.registering = false;
        ALog.e(IotTokenManager.TAG, "fai to registerIotToken, code=" + error.getCode() + ", msg"
                + error.getMsg());
        StatTracker.reportFailure("TotToken.registerIotToken", error.getCode(), error.getMsg());
        List<IotTokenManager.IotTokenCallback> list = new ArrayList<>();
        synchronized (IotTokenManager.callbacks) {
            list.addAll(IotTokenManager.callbacks);
        }
        if (callback != null && !list.contains(callback)) {
            list.add(callback);
        }
        for (IotTokenManager.IotTokenCallback callback : list) {
            callback.onFailed(error.getCode(), error.getMsg());
        }
    }

    @Override
    public boolean needUISafety() {
        return false;
    }
}
