/*
 * Joins the connection hooks of BleGattCallback with the scan hooks, gives onLeScan an empty
 * default body, and reports the scan's end with one BleDevice.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.data.BleDevice;

@SuppressWarnings("unused")
public abstract class BleScanAndConnectCallback extends BleGattCallback implements BleScanPresenterImp {


    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanFinished(BleDevice scanResult);
}
