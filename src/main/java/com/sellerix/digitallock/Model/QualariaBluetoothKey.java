/*
 * Key whose constructor presets the type to BLUETOOTH_KEY; everything else is inherited.
 */
package com.sellerix.digitallock.Model;

/**
 * 蓝牙钥匙类
 */

public class QualariaBluetoothKey extends QualariaKey {

    public QualariaBluetoothKey() {
        super();
        setKeyType(QualariaKey.BLUETOOTH_KEY);
    }

}
