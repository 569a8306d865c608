package com.aliyun.alink.device.alink;

public class DeviceLinkMethodNames {

    /**
     * Names are matched as exact strings, so each must be spelt exactly as the method it names.
     */
    public final static String[] methodNames = new String[]{
            "setDeviceStatus",
            "setDeviceStatusArray",
            "setDeviceStatusByRawData",
            "getDeviceStatus",
            "getDeviceStatusByRawData",
            "requestRemoteService"
    };
}
