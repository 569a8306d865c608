// Replacement for the Alink login business: the Alink session (session id, user id) that the
// token code and the app read. login() uses an existing OpenAccount session, or opens the
// sign-in stand-in's LoginActivity; on success it runs the callback and sends the
// "android.intent.action.login.success" broadcast. Sessions come from the IoT cloud stand-in.
package com.aliyun.alink.business.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.openaccount.ui.ui.LoginActivity;

import standin.cloud.IotCloud;

public class AlinkLoginBusiness {
    public static final String LOGIN_SUCCESS_ACTION = "android.intent.action.login.success";
    private static final AlinkLoginBusiness instance = new AlinkLoginBusiness();

    private volatile String sessionId;
    private volatile String userId;
    private IAlinkLoginCallback pendingCallback;
    private Context pendingContext;

    public static AlinkLoginBusiness getInstance() {
        return instance;
    }

    public boolean isLogin() {
        return sessionId != null && IotCloud.get().isSessionValid(sessionId);
    }

    public String getSessionID() { return sessionId; }

    public String getUserID() { return userId; }

    public String getAccountType() { return "OA"; }

    public void login(final Activity activity, final IAlinkLoginCallback callback) {
        postToMainThread(() -> {
            if (isLogin()) {
                if (callback != null) callback.onSuccess();
                return;
            }
            OpenAccountSession session = OpenAccountSDK.getService(OpenAccountService.class).getSession();
            if (session != null) {
                finishLogin(activity, session, callback);
            } else {
                pendingCallback = callback;
                pendingContext = activity.getApplicationContext();
                activity.startActivity(new Intent(activity, LoginActivity.class));
            }
        });
    }

    /** Called by the sign-in stand-in's LoginActivity once the OpenAccount sign-in succeeded (session) or was given up (null). */
    public void onOpenAccountResult(Context context, OpenAccountSession session, int code, String message) {
        IAlinkLoginCallback callback = pendingCallback;
        pendingCallback = null;
        Context ctx = pendingContext != null ? pendingContext : context;
        pendingContext = null;
        if (session == null) {
            if (callback != null) callback.onFailure(code, message);
            return;
        }
        finishLogin(ctx, session, callback);
    }

    private void finishLogin(Context context, OpenAccountSession session, IAlinkLoginCallback callback) {
        IotCloud.Result r = IotCloud.get().alinkLogin(session.getToken());
        if (!r.ok) {
            if (callback != null) callback.onFailure(r.code, r.msg);
            return;
        }
        sessionId = r.value;
        userId = session.getUser().id;
        if (callback != null) callback.onSuccess();
        if (context != null) {
            context.sendBroadcast(new Intent(LOGIN_SUCCESS_ACTION));
        }
    }

    /** Ends the Alink session and the OpenAccount session behind it. */
    public void logout(Activity activity, final IAlinkLoginCallback callback) {
        postToMainThread(() -> {
            IotCloud.Result r = IotCloud.get().alinkLogout(sessionId);
            if (!r.ok) {
                if (callback != null) callback.onFailure(r.code, r.msg);
                return;
            }
            sessionId = null;
            userId = null;
            OpenAccountSDK.getService(OpenAccountService.class).clearSession();
            if (callback != null) callback.onSuccess();
        });
    }

    /** Gets a new Alink session from the OpenAccount session (type: the caller's reason code, logged only). */
    public void refreshSession(Context context, int type, final IAlinkLoginCallback listener) {
        postToMainThread(() -> {
            OpenAccountSession session = OpenAccountSDK.getService(OpenAccountService.class).getSession();
            if (session == null) {
                if (listener != null) listener.onFailure(-1, "account not login");
                return;
            }
            if (sessionId != null) {
                IotCloud.get().alinkLogout(sessionId);
                sessionId = null;
            }
            finishLogin(null, session, listener);
        });
    }

    private static void postToMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
