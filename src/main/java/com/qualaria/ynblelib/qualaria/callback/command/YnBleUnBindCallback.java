/*
 * Reports only success or failure of an unbind request, with no data.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 解绑回调
 *
 */

public interface YnBleUnBindCallback {
    void onSuccess();

    void onFail();
}
