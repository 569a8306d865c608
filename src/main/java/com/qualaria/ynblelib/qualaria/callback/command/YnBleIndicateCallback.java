/*
 * Two no-argument methods report whether a characteristic change succeeded or failed.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 特征值变化通知回调
 *
 */

public interface YnBleIndicateCallback {
    void onCharacteristicChangedSuccess();

    void onCharacteristicChangedFail();
}
