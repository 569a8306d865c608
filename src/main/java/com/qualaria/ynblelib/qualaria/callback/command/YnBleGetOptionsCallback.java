/*
 * Hands back a YnBleOptions object on success, or a bare failure.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

import com.qualaria.ynblelib.qualaria.YnBleOptions;

/**
 * 获取锁设置回调
 *
 */

public interface YnBleGetOptionsCallback {
    void onSuccess(YnBleOptions options);

    void onFail();
}
