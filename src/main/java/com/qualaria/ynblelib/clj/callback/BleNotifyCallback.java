/*
 * Abstract listener for notifications: success or a BleException when setting up, and changed
 * characteristic values as raw bytes.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.exception.BleException;

public abstract class BleNotifyCallback extends BleBaseCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
