/*
 * Abstract listener for writes: current and total counts with the bytes just written, or a
 * BleException.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.exception.BleException;

public abstract class BleWriteCallback extends BleBaseCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
