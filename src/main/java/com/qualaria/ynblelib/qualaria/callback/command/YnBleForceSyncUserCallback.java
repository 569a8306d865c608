package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 强制同步用户
 *
 */

public interface YnBleForceSyncUserCallback {
    void onSuccess(int state, int modelNum, int userId);

    void onSyncFinish();

    void onFail();
}
