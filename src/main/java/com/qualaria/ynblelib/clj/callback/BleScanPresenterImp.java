/*
 * Two scan hooks: whether starting the scan succeeded, and a scanned device.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.data.BleDevice;

public interface BleScanPresenterImp {

    void onScanStarted(boolean success);

    void onScanning(BleDevice result);
}
