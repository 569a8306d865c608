// Replacement for the Alink LinkSDK entry point: keeps the application context that the SDK parts read.
package com.aliyun.alink;

import android.content.Context;

public class LinkSDK {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext();
        if (context == null) {
            context = ctx;
        }
    }

    public static Context getContext() {
        return context;
    }
}
