/*
 * Holds one unlock key of a gateway lock. Unlike the Bluetooth key it has no hand or finger
 * fields, and it is Serializable so it can travel in an Intent extra.
 */
package com.dalviza.smartcloudlock.Model;

import java.io.Serializable;

/**
 * 网关门锁的开锁用户（钥匙）数据模型，云端格式为"id,type,userType,name"
 */
public class GatewayDeviceKey implements Serializable {
    private int id;
    /** 钥匙类型：指纹、密码、卡…… */
    private int type;
    /** 用户类型：普通、管理员、临时…… */
    private int userType;
    /**
     * Starts empty rather than null, the same as the name in BluetoothDeviceKey.
     */
    private String name = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
