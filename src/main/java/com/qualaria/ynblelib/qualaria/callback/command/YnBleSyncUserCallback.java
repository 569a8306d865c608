package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 同步用户回调
 *
 */

public interface YnBleSyncUserCallback {
    void onSuccess(int type, int userId, int regFlag, int offset);

    void onFail();

    void onSyncFinish();
}
