/*
 * Writes error and info lines under one tag through Android's Log, dropping null messages, and
 * dropping everything while the static isPrint flag is false.
 */
package com.qualaria.ynblelib.clj.utils;

import android.util.Log;

/**
 * Library log; BleManager.enableLog switches it on and off.
 */
public final class BleLog {

    private static final String TAG = "YnBle";
    public static boolean isPrint = true;

    public static void e(String msg) {
        if (isPrint && msg != null) {
            Log.e(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (isPrint && msg != null) {
            Log.i(TAG, msg);
        }
    }
}
