/*
 * Abstract listener for a read: the read bytes on success, or a BleException on failure.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.exception.BleException;

public abstract class BleReadCallback extends BleBaseCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
