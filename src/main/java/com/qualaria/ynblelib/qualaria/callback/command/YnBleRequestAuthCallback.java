/*
 * Reports only whether the authorization request succeeded, with no data either way.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 请求授权状态回调
 *
 */

public interface YnBleRequestAuthCallback {
    void onSuccess();

    void onFail();
}
