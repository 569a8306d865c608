/*
 * onSuccess carries one record's type, user id and long timestamp; the other methods take nothing.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 同步历史纪录回调
 *
 */

public interface YnBleSyncHistoryCallback {
    void onSuccess(int historyType, int userId, long timeStamp);

    void onSyncFinish();

    void onFail();
}
