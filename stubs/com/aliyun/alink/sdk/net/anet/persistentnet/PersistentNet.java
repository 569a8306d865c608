// Replacement for the Alink persistent connection: carries device-service requests to the IoT
// cloud stand-in (standin.cloud.IotCloud) and reports the answer, or the cloud's error, to the
// listener. Replies are delivered on the main looper, as from a network thread.
package com.aliyun.alink.sdk.net.anet.persistentnet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.AResponse;
import com.aliyun.alink.sdk.net.anet.api.IOnCallListener;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.PersistentRequest;

import standin.cloud.IotCloud;

public class PersistentNet {
    private static final PersistentNet instance = new PersistentNet();

    public static PersistentNet getInstance() {
        return instance;
    }

    /** Opens the connection; the session becomes effective once the cloud can be reached. */
    public void init(Context context) {
        EventDispatcher.getInstance().dispatchSessionState(IotCloud.get().isNetworkAvailable());
    }

    /**
     * Each send carries a fresh body (new id, current time and sign) when the payload can build
     * one (generateRequest), so a request sent again after a time sync is signed anew.
     */
    private static String body(Object payload) {
        if (payload == null) {
            return null;
        }
        try {
            Object fresh = payload.getClass().getMethod("generateRequest").invoke(payload);
            if (fresh instanceof String) {
                return (String) fresh;
            }
        } catch (Exception e) {
            // plain payloads are sent as their text
        }
        return payload.toString();
    }

    public void asyncSend(final PersistentRequest request, final IOnCallListener listener) {
        final String body = body(request.payloadObj);
        new Handler(Looper.getMainLooper()).post(() -> {
            IotCloud.DeviceReply reply = IotCloud.get().handleDeviceRequest(request.serviceName, body);
            if (listener == null) {
                return;
            }
            if (reply.ok) {
                AResponse response = new AResponse();
                response.data = reply.body;
                listener.onSuccess(request, response);
            } else {
                AError error = new AError();
                error.setCode(reply.code);
                error.setSubCode(reply.subCode);
                error.setMsg(reply.msg);
                error.setSubMsg(reply.msg);
                listener.onFailed(request, error);
            }
        });
    }
}
