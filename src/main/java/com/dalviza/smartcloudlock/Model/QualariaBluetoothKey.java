/*
 * Key model whose constructor presets the key type to BLUETOOTH_KEY.
 */
package com.dalviza.smartcloudlock.Model;

/**
 * 蓝牙密钥数据模型
 */
public class QualariaBluetoothKey extends QualariaKey {
    public QualariaBluetoothKey(){
        super();
        super.setKeyType(BLUETOOTH_KEY);
    }
}
