package com.qualaria.ynblelib.clj.callback;

/**
 * Common base of the per-operation callbacks (write, read, indicate, notify, rssi, mtu).
 */
public abstract class BleBaseCallback {
}
