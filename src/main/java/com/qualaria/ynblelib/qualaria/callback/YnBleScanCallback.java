package com.qualaria.ynblelib.qualaria.callback;

import com.qualaria.ynblelib.clj.callback.BleScanCallback;

/**
 * 扫描回调: the library's scan callback as YnBleManager.scan takes it.
 */
public abstract class YnBleScanCallback extends BleScanCallback {
}
