/*
 * Reports only success or failure, with no data in either case.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 取消配对、重置回调
 *
 */

public interface YnBleCancleCallback {
    void onSuccess();

    void onFail();
}
