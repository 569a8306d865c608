/*
 * Scan listener that leaves onScanStarted and onScanning abstract, gives onLeScan an empty default
 * body, and reports the scan's end as a list.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.data.BleDevice;

import java.util.List;

@SuppressWarnings("unused")
public abstract class BleScanCallback implements BleScanPresenterImp {

    public void onLeScan(BleDevice bleDevice) {

    }

    public abstract void onScanFinished(List<BleDevice> scanResultList);

}
