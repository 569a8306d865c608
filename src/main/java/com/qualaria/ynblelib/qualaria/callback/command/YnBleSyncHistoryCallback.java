package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 同步历史纪录回调
 *
 */

public interface YnBleSyncHistoryCallback {
    void onSuccess(int state, int modelNum, long unixTime);

    void onSyncFinish();

    void onFail();
}
