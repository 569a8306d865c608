/*
 * Success passes user id, type and count; onAdminFull passes a model number; the rest pass
 * nothing.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 修改用户类型（权限）回调
 *
 */

public interface YnBleModifyUserCallback {
    void onSuccess(int userId, int type, int modelNum);

    void onFail();

    //返回已存在用户的模型号
    void onAdminFull(int modelNum);

    void onPasswordExist();
}
