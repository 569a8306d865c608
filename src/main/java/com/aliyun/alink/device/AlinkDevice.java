/*
 * Starts a device session over the persistent connection and manages push listeners for it.
 * startDevice must run first: it checks the parameters, initialises PersistentNet, writes
 * credentials into the static DeviceLinkConfig and DeviceLinkBusiness fields, registers a session
 * listener and sends a loginDevice request. Each later session-effective event sends loginDevice
 * again. Push listeners are wrapped so that a push reaches the caller only when both the caller's
 * filter and the known method-name list accept it. A map from each original listener to its
 * wrapper lets unregistration find the object the dispatcher holds, and both registration paths
 * synchronise on the singleton.
 */
package com.aliyun.alink.device;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.alink.device.alink.DeviceLinkBusiness;
import com.aliyun.alink.device.alink.DeviceLinkConfig;
import com.aliyun.alink.device.alink.DeviceLinkMethodNames;
import com.aliyun.alink.device.alink.DeviceLinkRequest;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.INetSessionStateListener;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.IOnPushListener;
import com.aliyun.alink.sdk.net.anet.persistentnet.PersistentNet;

import java.util.Arrays;
import java.util.HashMap;

public class AlinkDevice {

    /**
     * Maps each caller listener to the wrapper registered with EventDispatcher. It is created
     * lazily on the first non-null registration and is only touched inside synchronized(this).
     */
    private HashMap<IOnPushListener, IOnPushListener> pushListeners = null;

    // 获取设备实例
    //
    public static AlinkDevice getInstance() {
        // Holder idiom: the instance is created when SingletonHolder is first loaded, and JVM
        // class initialisation makes that creation thread-safe.
        return SingletonHolder.instance;
    }

    // 启动设备服务
    //
    public void startDevice(Context context, AlinkDeviceParams params) {
        // 参数错误
        if (context == null || params == null || !params.isValid()) {
            // Invalid input only logs and returns, so no connection init, config write or login
            // happens.
            ALog.e("AlinkDevice", "startDevice(), params is error, " + (params == null ? "null" : params.toString()));
            return;
        }

        // Persistent connection init
        //
        PersistentNet.getInstance().init(context);

        // 设置鉴权参数
        //
        // 注意, DeviceLinkConfig的成员变量为static类型,因此,以下的赋值语句
        // 建议是放在同一个函数中执行,尽量不要拆分成多个函数来执行
        //
        if (!TextUtils.isEmpty(params.deviceID) && !TextUtils.isEmpty(params.deviceSecret)) {
            // Device credentials win when both deviceID and deviceSecret are non-empty. Version
            // "1.0.1" makes DeviceLinkRequest.sign use HMAC-MD5, while "1.0" with the product pair
            // selects plain MD5 with the secret appended. Example: deviceID "d" with deviceSecret
            // "s" gives alinkKey "d" and version "1.0.1", even if productKey is also set.
            DeviceLinkConfig.alinkVersion = "1.0.1";
            DeviceLinkConfig.alinkKey = params.deviceID;
            DeviceLinkConfig.alinkSecret = params.deviceSecret;
        } else {
            DeviceLinkConfig.alinkVersion = "1.0";
            DeviceLinkConfig.alinkKey = params.productKey;
            DeviceLinkConfig.alinkSecret = params.productSecret;
        }
        // Read by DeviceLinkRequest.prepareRequest for every request body it builds.
        DeviceLinkConfig.cid = params.cid;

        // Kept so DeviceLinkBusiness.request can build a registerDevice request while no uuid is
        // known.
        DeviceLinkBusiness.deviceParams = params;

        EventDispatcher.getInstance().registerNetSessionStateListener(new SessionStateListener(), false);
        // No listener is attached, so the login result is not reported to callers. With uuid still
        // empty, DeviceLinkBusiness.request sends registerDevice first and sends loginDevice only
        // after a successful registration.
        new DeviceLinkBusiness().request(new DeviceLinkRequest("loginDevice"));
    }

    // 查询设备的uuid
    public String getDeviceUUID() {
        ALog.d("AlinkDevice", "getDeviceUUID(), uuid = " + DeviceLinkBusiness.uuid);
        // Stays null until a registerDevice reply with code "1000" carries a non-empty uuid.
        return DeviceLinkBusiness.uuid;
    }

    // 注册设备Push监听器
    //
    public void registerDevicePushListener(IOnPushListener listener, boolean isApply) {
        PushListenerWrapper pushListenerWrapper;

        ALog.d("AlinkDevice", "registerDevicePushListener()");

        // Built before the lock; for a null listener it is dropped and nothing is registered.
        pushListenerWrapper = new PushListenerWrapper(listener);

        synchronized (this) {
            if (listener != null) {
                if (pushListeners == null) {
                    pushListeners = new HashMap<IOnPushListener, IOnPushListener>();
                }
                EventDispatcher.getInstance().registerOnPushListener(pushListenerWrapper, isApply);
                // Keyed by the caller's listener so unRegisterDevicePushListener can look up this
                // wrapper.
                pushListeners.put(listener, pushListenerWrapper);
            }
        }
    }

    // 取消设备Push监听器注册
    public void unRegisterDevicePushListener(IOnPushListener listener) {
        IOnPushListener pushListenerWrapper;

        ALog.d("AlinkDevice", "unRegisterDevicePushListener()");

        synchronized (this) {
            // 查找原始listener
            //
            if (listener != null && pushListeners != null && pushListeners.size() > 0 && pushListeners.containsKey(listener)) {
                // 删除Broadcast匹配列表
                pushListenerWrapper = pushListeners.get(listener);
                // The dispatcher holds the wrapper, not the caller's object, so the stored wrapper
                // must be passed here. Null or unknown listeners are ignored.
                EventDispatcher.getInstance().unregisterOnPushListener(pushListenerWrapper);
                // 删除原始匹配列表
                pushListeners.remove(listener);
            }
        }
    }

    private static class SingletonHolder {
        private static final AlinkDevice instance = new AlinkDevice();
    }

    // 会话状态监听器
    private class SessionStateListener implements INetSessionStateListener {
        @Override
        public void onSessionEffective() {
            // Each time the session becomes effective, login is requested again without a
            // listener, going through registration first if uuid is still empty.
            ALog.d("AlinkDevice", "LinkSesseionState(),onSessionEffective()");
            // 网络连接状态生效
            new DeviceLinkBusiness().request(new DeviceLinkRequest("loginDevice"));
        }

        @Override
        public void onSessionInvalid() {
            ALog.d("AlinkDevice", "LinkSesseionState(),onSessionInvalid()");
            // 网络连接状态失效
        }

        @Override
        public void onNeedLogin() {
            ALog.d("AlinkDevice", "LinkSesseionState(),onNeedLogin()");
            // 需登录,暂不用
        }
    }

    // Push监听器包装类
    private class PushListenerWrapper implements IOnPushListener {
        private IOnPushListener listener = null;

        public PushListenerWrapper(IOnPushListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCommand(String topic) {
            if (listener != null) {
                listener.onCommand(topic);
            }
        }

        @Override
        public boolean filter(String method) {
            ALog.d("AlinkDevice", "DeviceOnPushListener(), filter, method = " + method);
            // Accepts a method only if the wrapped listener exists, its own filter accepts it, and
            // the method appears in DeviceLinkMethodNames.methodNames. Example: a method the
            // caller accepts but that is absent from that list returns false.
            return listener != null &&
                    listener.filter(method) &&
                    Arrays.asList(DeviceLinkMethodNames.methodNames).contains(method);
        }
    }

}
