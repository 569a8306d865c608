// Wi-Fi provisioning stand-in: the device to add (model; mac once a hotspot device was picked).
package com.aliyun.alink.business.devicecenter.api.add;

public class DeviceInfo {
    public String model;
    public String mac;

    public enum JoinStep {
        EnrolleeProtocol_ACTVING,
        EnrolleeProtocol_ACTIVEFAILURE
    }
}
