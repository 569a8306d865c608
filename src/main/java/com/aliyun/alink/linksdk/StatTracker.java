/*
 * Reports outcomes only as log lines under one tag: successes at debug level and failures at error
 * level with code and message.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.linksdk.tools.ALog;

/**
 * 埋点统计: 成功/失败事件经ALog输出
 */
class StatTracker {
    private static final String TAG = "StatTracker";

    static void reportSuccess(String event) {
        ALog.d(TAG, "success: " + event);
    }

    static void reportFailure(String event, int code, String msg) {
        ALog.e(TAG, "failure: " + event + ", code=" + code + ", msg=" + msg);
    }
}
