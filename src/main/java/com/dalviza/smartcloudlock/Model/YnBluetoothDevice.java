/*
 * Describes a Bluetooth lock as a Serializable bean so it can be passed in an Intent extra to the
 * lock screens. Its fields are filled one by one from a Gateway, and none of them is derived here.
 */
package com.dalviza.smartcloudlock.Model;

import java.io.Serializable;

/**
 * 蓝牙锁设备数据模型（由Gateway复制而来，经Intent传递给蓝牙锁的各界面）
 */
public class YnBluetoothDevice implements Serializable {
    /**
     * Identifies the lock toward the cloud, while mac is used for the Bluetooth side.
     */
    private String uuid;
    private String mac;
    private String model;
    private String displayName;
    private String nickName;
    /** 当前用户是否为设备管理员 */
    private boolean manager;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * false unless setManager(true) was called, so a copy that skips it denies manager rights.
     */
    public boolean isManager() {
        return manager;
    }

    public void setManager(boolean manager) {
        this.manager = manager;
    }
}
