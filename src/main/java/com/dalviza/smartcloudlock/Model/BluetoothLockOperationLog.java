/*
 * One row of a Bluetooth lock's operation record. The class offers only getters, so its three
 * fields cannot be set through its own methods.
 */
package com.dalviza.smartcloudlock.Model;

/**
 * 蓝牙锁操作记录数据模型（BluetoothDeviceOperationLogsAdapter显示）
 */
public class BluetoothLockOperationLog {
    private int operationType;
    private String time;
    private String content;

    public int getOperationType() {
        return operationType;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }
}
