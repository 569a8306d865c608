/*
 * Groups empty hooks for the scan phase and the connection phase in one type, so one subclass can
 * follow both and override only the events it wants.
 */
package com.qualaria.ynblelib.qualaria.callback;

import android.bluetooth.BluetoothGatt;

import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.exception.BleException;

/**
 * 扫描并连接回调: the scan and connection events YnBleManager.scanAndConnect passes on; override
 * those wanted.
 */
public abstract class YnBleScanAndConnectCallback {

    public void onScanStarted(boolean success) {
    }

    public void onScanning(BleDevice bleDevice) {
    }

    /**
     * Receives a single BleDevice, not a list of results.
     */
    public void onScanFinished(BleDevice scanResult) {
    }

    public void onStartConnect() {
    }

    public void onConnectFail(BleDevice bleDevice, BleException exception) {
    }

    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
    }

    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
    }
}
