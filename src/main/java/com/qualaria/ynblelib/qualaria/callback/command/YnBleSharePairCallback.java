/*
 * Besides onSuccess, four no-argument outcomes: timeout, illegal, BLE full and fail.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 分享配对回调
 *
 */

public interface YnBleSharePairCallback {
    //返回分享用户的随机数及id号
    void onSuccess(String rand, int pairIndex);

    void onTimeout();

    void onIllegal();

    void onBleFull();

    void onFail();
}
