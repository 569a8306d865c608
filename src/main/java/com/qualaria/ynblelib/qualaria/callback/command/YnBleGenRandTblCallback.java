/*
 * Delivers a rand id string with a list of YnBleTempPswRand entries, or a bare failure.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

import com.qualaria.ynblelib.qualaria.model.YnBleTempPswRand;

import java.util.List;

/**
 * 生成随机数列表回调
 *
 */

public interface YnBleGenRandTblCallback {
    //返回随机数及id
    void onSuccess(String randId, List<YnBleTempPswRand> randTbl);

    void onFail();
}
