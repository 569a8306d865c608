/*
 * Reports only success or failure; neither method receives any data.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 输入随机数回调
 *
 */

public interface YnBleUnLockCallback {
    void onSuccess();

    void onFail();
}
