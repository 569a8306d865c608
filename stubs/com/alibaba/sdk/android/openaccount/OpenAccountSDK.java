// Sign-in stand-in (OpenAccount SDK entry): hands out the account service and the UI service.
package com.alibaba.sdk.android.openaccount;

import com.alibaba.sdk.android.openaccount.ui.OpenAccountUIService;

public class OpenAccountSDK {
    private static final OpenAccountService accountService = new OpenAccountService();
    private static final OpenAccountUIService uiService = new OpenAccountUIService();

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
