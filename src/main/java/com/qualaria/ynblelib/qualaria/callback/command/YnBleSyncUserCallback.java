/*
 * onSuccess adds an operation code ahead of the user id and key fields.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 同步用户回调
 *
 */

public interface YnBleSyncUserCallback {
    void onSuccess(int operation, int userId, int keyProperty, int keyType);

    void onFail();

    void onSyncFinish();
}
