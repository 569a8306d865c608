/*
 * Static helpers that read the current user and the extra session data from the OpenAccount SDK
 * session.
 */
package com.sellerix.digitallock.Utils;

import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.openaccount.model.User;

import java.util.Map;

public class OpenAccountManager {

    /**
     * 获取用户信息
     */

    public static User getAccountUser(){
        // Service and session are fetched on each call rather than cached, so the result follows
        // the session current at that moment.
        OpenAccountService openAccountService = OpenAccountSDK.getService(OpenAccountService.class);
        OpenAccountSession openAccountSession = openAccountService.getSession();
        return openAccountSession.getUser();
    }

    /**
     * 获取会话中的其他信息
     */

    public static Map<String, Object> getAccountOtherInfo(){
        // Same lookup as getAccountUser, returning the session's extra info map instead of the
        // user.
        OpenAccountService openAccountService = OpenAccountSDK.getService(OpenAccountService.class);
        OpenAccountSession openAccountSession = openAccountService.getSession();
        return openAccountSession.getOtherInfo();
    }
}
