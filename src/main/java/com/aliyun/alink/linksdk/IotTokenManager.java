/*
 * Keeps the app's iot token in memory and in the "iotTokenPre" shared preferences, and requests a
 * new one from the account login API. The registering flag and the callbacks list are static and
 * shared with RegisterIotTokenListener. That listener clears the flag, saves the token and
 * notifies a snapshot of the list. Registration first needs a logged-in account. It clears the old
 * token, so getIotToken returns null until the server replies.
 */
package com.aliyun.alink.linksdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aliyun.alink.LinkSDK;
import com.aliyun.alink.business.helper.AlinkSenderHelper;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.ta.utdid2.device.UTDevice;

import java.util.ArrayList;
import java.util.List;

public class IotTokenManager {
    /**
     * iot token 回调
     */
    public interface IotTokenCallback {
        /**
         * 请求成功
         *
         * @param iotToken iot token
         */
        void onSuccess(String iotToken);

        /**
         * 请求失败
         *
         * @param code    错误吗
         * @param message 错误描述
         */
        void onFailed(int code, String message);
    }

    static String                   TAG  = ALog.makeLogTag(IotTokenManager.class);
    /**
     * Set true when a register or refresh starts; RegisterIotTokenListener sets it back to false
     * on success or failure.
     */
    static boolean                  registering = false;
    /**
     * Guarded by synchronizing on the list itself, both here and in RegisterIotTokenListener.
     */
    static List<IotTokenCallback>   callbacks = new ArrayList<>();
    private static String iotToken;

    public static String getIotToken() {
        // Loads the token lazily: it reads preferences only while the in-memory value is empty and
        // a context exists, and after that it serves the cached field.
        if (TextUtils.isEmpty(iotToken) && LinkSDK.getContext() != null) { // 首次使用SDK，从缓存中读取token
            SharedPreferences sp = LinkSDK.getContext().getSharedPreferences("iotTokenPre", Context.MODE_PRIVATE);
            if (sp != null) {
                iotToken = sp.getString("iotToken", null);
            }
        }
        return iotToken;
    }

    public static boolean isRegistering() {
        return registering;
    }

    static void saveIotToken(String token) {
        iotToken = token;
        if (LinkSDK.getContext() != null) {
            SharedPreferences sp = LinkSDK.getContext().getSharedPreferences("iotTokenPre", Context.MODE_PRIVATE);
            if (sp != null) {
                // apply() writes to disk in the background, so the in-memory field is the value
                // that counts right away.
                sp.edit().putString("iotToken", token).apply();
            }
        }
    }

    public static void clearIotToken() {
        iotToken = null;
        // Clears memory and storage together, so the lazy load in getIotToken cannot bring the old
        // token back.
        LinkSDK.getContext().getSharedPreferences("iotTokenPre", Context.MODE_PRIVATE)
                .edit().putString("iotToken", null).apply();
    }

    public static void updateListener(IotTokenCallback callback, boolean add) {
        // A null callback is ignored. Adding the same callback twice stores it twice, and each
        // remove drops one entry.
        if (callback != null) {
            synchronized (callbacks) {
                if (add) {
                    callbacks.add(callback);
                } else {
                    callbacks.remove(callback);
                }
            }
        }
    }

    public static void refreshAccountAndIotToken(Context ctx, int type, IotTokenCallback callback) {
        ALog.d(TAG, "refreshAccountAndIotToken, type="+type);
        // The flag is raised before the session refresh is sent, so isRegistering reports true
        // while the refresh is in flight.
        registering = true;
        AlinkLoginBusiness.getInstance().refreshSession(ctx, type, new RefreshSessionListener(callback));
    }

    /**
     * 注册APP标签
     */
    public static void registerIotToken(IotTokenCallback callback)  {
        ALog.d(TAG, "registerIotToken");
        // Fails at once with code -1 and leaves the flag and the stored token as they are.
        if (!AlinkLoginBusiness.getInstance().isLogin()) {
            StatTracker.reportFailure("TotToken.registerIotToken", -1, "account not login");
            if (callback != null) {
                callback.onFailed(-1, "account not login");
            }
            return;
        }
        // Clears the old token before the request goes out, so a failed request leaves no token
        // stored.
        clearIotToken();
        registering = true;
        TransitoryRequest req = new TransitoryRequest();
        req.setMethod("mtop.openalink.auth.user.login");
        req.putParam("bizToken", AlinkLoginBusiness.getInstance().getSessionID());
        req.putParam("clientId", UTDevice.getUtdid(null));
        req.putParam("userId", AlinkLoginBusiness.getInstance().getUserID());
        req.putParam("type", AlinkLoginBusiness.getInstance().getAccountType());
        req.putOpts("post", "1");
        req.putOpts("session", "false");
        // This call asks for the token, so the request is marked as not needing one.
        req.needToken = false;
        AlinkSenderHelper.getInstance().asyncSend(req, new RegisterIotTokenListener(callback));
    }

    /**
     * 登出APP标签
     */
    public static void unregisterIotToken(IotTokenCallback callback)  {
        ALog.d(TAG, "unregisterIotToken");
        TransitoryRequest req = new TransitoryRequest();
        req.setMethod("mtop.openalink.auth.user.logout");
        req.putOpts("post", "1");
        req.putOpts("session", "false");
        // Only sends the logout call; the locally stored token is not cleared here.
        AlinkSenderHelper.getInstance().asyncSend(req, new UnregisterIotTokenListener(callback));
    }

}
