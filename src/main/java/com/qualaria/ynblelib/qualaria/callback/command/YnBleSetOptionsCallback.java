/*
 * On success hands back a YnBleOptions object; failure carries no data.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

import com.qualaria.ynblelib.qualaria.YnBleOptions;

/**
 * 设置锁设置回调
 *
 */

public interface YnBleSetOptionsCallback {
    void onSuccess(YnBleOptions options);

    void onFail();
}
