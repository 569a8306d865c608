/*
 * Receives admin pairing results: success with pairing data, or waiting, illegal, identify-fail,
 * fail or timeout.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 管理员配对回调
 *
 */

public interface YnBleAdminPairCallback {
    //返回随机数，及配对索引号
    void onSuccess(String rand, int pairIndex);

    void onWaiting();

    void onIllegal();

    void onIdentifyFail();

    void onFail();

    void onTimeout();
}
