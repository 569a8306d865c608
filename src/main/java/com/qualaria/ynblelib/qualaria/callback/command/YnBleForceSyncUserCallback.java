/*
 * onSuccess carries one user's id, key property and key type; the other two methods take nothing.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 强制同步用户
 *
 */

public interface YnBleForceSyncUserCallback {
    void onSuccess(int userId, int keyProperty, int keyType);

    void onSyncFinish();

    void onFail();
}
