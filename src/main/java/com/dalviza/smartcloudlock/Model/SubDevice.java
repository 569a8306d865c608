/*
 * Holds the state of one lock under a gateway: its MAC, battery percentage and a 0/1 state flag.
 * The values are stored as given, with no range check.
 */
package com.dalviza.smartcloudlock.Model;

/**
 * 网关下的子设备（门锁）数据模型
 */
public class SubDevice {
    /** SubDeviceList中最后一个12位的MAC */
    private String mac;
    /** 电量百分比 */
    private int battery;
    /** SubDeviceState：0 异常，1 正常 */
    private int onlineState;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getOnlineState() {
        return onlineState;
    }

    /**
     * Takes an Integer and unboxes it into an int, so passing null throws NullPointerException.
     */
    public void setOnlineState(Integer onlineState) {
        this.onlineState = onlineState;
    }
}
