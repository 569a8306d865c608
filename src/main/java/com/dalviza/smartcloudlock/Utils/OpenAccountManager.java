/*
 * Static helpers that read the current OpenAccount session from the OpenAccount SDK service: one
 * returns the signed-in user and the other the session's extra information map.
 */
package com.dalviza.smartcloudlock.Utils;

import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.openaccount.model.User;

import java.util.Map;

/**
 * openaccount账号管理
 */
public class OpenAccountManager {

    /**
     * 获取用户信息
     */
    public static User getAccountUser() {
        // Reads the current session from the OpenAccount SDK; null when nobody is signed in.
        OpenAccountService accountService = OpenAccountSDK.getService(OpenAccountService.class);
        OpenAccountSession openAccountSession = accountService.getSession();
        return openAccountSession == null ? null : openAccountSession.getUser();
    }

    /**
     * 获取会话的其他信息
     */
    public static Map<String, Object> getAccountOtherInfo() {
        OpenAccountService accountService = OpenAccountSDK.getService(OpenAccountService.class);
        OpenAccountSession openAccountSession = accountService.getSession();
        // Unlike getAccountUser, this does not check the session for null, so call it only while a
        // user is signed in.
        return openAccountSession.getOtherInfo();
    }
}
