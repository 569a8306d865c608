/*
 * onSuccess receives an int id; onFail and onDelOnlyAdmin carry no data.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 批量删除用户回调
 *
 */

public interface YnBleClearUserCallback {
    //返回用户id号
    void onSuccess(int id);

    void onFail();

    void onDelOnlyAdmin();
}
