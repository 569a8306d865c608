/*
 * Abstract listener for indications: success or a BleException when setting up, and changed
 * characteristic values as raw bytes.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.exception.BleException;

public abstract class BleIndicateCallback extends BleBaseCallback {

    public abstract void onIndicateSuccess();

    public abstract void onIndicateFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
