/*
 * Delivers the hardware and then the software version strings, in that parameter order, or a
 * failure.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 获取版本信息回调
 *
 */

public interface YnBleGetVersionCallback {
    void onSuccess(String hardwareVersion, String softwareVersion);

    void onFail();
}
