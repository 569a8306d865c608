/*
 * Success passes a single int battery value; failure passes nothing.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 同步时间和电量回调
 *
 */

public interface YnBleSyncTimeBatteryCallback {
    void onSuccess(int battery);

    void onFail();
}
