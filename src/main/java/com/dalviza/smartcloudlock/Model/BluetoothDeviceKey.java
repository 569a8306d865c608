/*
 * Holds one unlock key of a Bluetooth lock in plain get/set fields, one for each comma-separated
 * cloud field. The int fields read as 0 until they are set.
 */
package com.dalviza.smartcloudlock.Model;

/**
 * 蓝牙锁的开锁用户（钥匙）数据模型，云端格式为"id,type,userType,name,hand,finger"
 */
public class BluetoothDeviceKey {
    private int id;
    private int type;
    private int userType;
    /**
     * Starts as an empty string rather than null, so getName returns null only after
     * setName(null).
     */
    private String name = "";
    /** 指纹钥匙的左右手 */
    private int hand;
    /** 指纹钥匙的手指 */
    private int finger;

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

    public int getHand() {
        return hand;
    }

    public void setHand(int hand) {
        this.hand = hand;
    }

    public int getFinger() {
        return finger;
    }

    public void setFinger(int finger) {
        this.finger = finger;
    }
}
