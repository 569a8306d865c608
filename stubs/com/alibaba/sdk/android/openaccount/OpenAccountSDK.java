// Sign-in stand-in (OpenAccount SDK entry): hands out the account service and the UI service.
package com.alibaba.sdk.android.openaccount;

import android.content.Context;

import com.alibaba.sdk.android.openaccount.ui.OpenAccountUIService;

public class OpenAccountSDK {
    private static Context context;
    private static final OpenAccountService accountService = new OpenAccountService();
    private static final OpenAccountUIService uiService = new OpenAccountUIService();

    public static void init(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == OpenAccountService.class) {
            return (T) accountService;
        }
        if (type == OpenAccountUIService.class) {
            return (T) uiService;
        }
        return null;
    }
}
