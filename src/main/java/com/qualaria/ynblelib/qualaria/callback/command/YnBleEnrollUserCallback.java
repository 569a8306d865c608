/*
 * Receives enrollment progress and its result; onWaiting and onContinue are interim prompts, while
 * each other method reports an outcome.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 注册用户回调
 *
 */

public interface YnBleEnrollUserCallback {
    //注册成功，返回用户id，用户权限，还能注册的用户数
    //type：UserType.ADMIN、UserType.NORMAL
    //modelNum: YnBle.MAX_APP+YnBle.MAX_NORMAL-用户总人数
    void onSuccess(int userId, int type, int modelNum);

    //已注册成功，需提示用户面无表情，正面对准镜头。
    // >0，可以继续提示； =0，录入完毕
    void onWaiting(int number);

    //指纹注册，录入成功后请用户抬起手指，方可继续
    //提示用户继续
    void onContinue();

    /**
     * The outcome methods below carry no data, so the caller learns the reason only from which one
     * is called.
     */
    void onBadQuality();

    void onFingerprintFull();

    void onRFICEFull();

    //返回已存在用户的模型号，1~200，200用户：系统仅存一枚admin，无法添加更多指纹；200后：用户密码满位，无法添加密码；其它：该用户密码已存在，无法继续添加
    void onAdminFull(int modelNum);

    void onPasswordFull();

    void onTimeOut();

    void onFail();

    void onRFICExist();

    void onPasswordExist();

    void onFingerprintExist();
}
