/*
 * Abstract listener for an MTU request: a BleException on failure, or the new MTU value.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.exception.BleException;

public abstract class BleMtuChangedCallback extends BleBaseCallback {

    public abstract void onSetMTUFailure(BleException exception);


    public abstract void onMtuChanged(int mtu);
}
