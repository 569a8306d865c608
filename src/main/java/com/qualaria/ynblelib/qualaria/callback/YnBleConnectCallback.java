/*
 * Lists the connection events as empty methods, so a subclass overrides only the events it needs
 * and the rest do nothing.
 */
package com.qualaria.ynblelib.qualaria.callback;

import android.bluetooth.BluetoothGatt;

import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.exception.BleException;

/**
 * 连接回调: the connection events YnBleManager.connect passes on; override those wanted.
 */
public abstract class YnBleConnectCallback {

    public void onStartConnect() {
    }

    /**
     * Passes on the raw BluetoothGatt and status of service discovery; the scan-and-connect
     * callback has no such hook.
     */
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    }

    public void onConnectFail(BleDevice bleDevice, BleException exception) {
    }

    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
    }

    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
    }
}
