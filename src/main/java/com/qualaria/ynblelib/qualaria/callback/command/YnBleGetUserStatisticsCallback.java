/*
 * Reports two int counts on success, or a failure carrying no data.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 获取用户统计数据回调
 *
 */

public interface YnBleGetUserStatisticsCallback {
    //返回最大用户数、已经注册用户数
    void onSuccess(int maxUser, int regNum);

    void onFail();
}
