/*
 * Hands back a YnBleCapability object on success, or calls onFail with no detail.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

import com.qualaria.ynblelib.qualaria.YnBleCapability;

/**
 * 获取锁支持能力回调
 *
 */

public interface YnBleGetCapabilityCallback {
    void onSuccess(YnBleCapability capability);

    void onFail();
}
