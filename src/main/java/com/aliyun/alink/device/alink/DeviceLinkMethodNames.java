package com.aliyun.alink.device.alink;

public class DeviceLinkMethodNames {

    /**
     * Names are matched as exact strings, so spellings here must stay exactly as they are.
     */
    public final static String[] methodNames = new String[]{
            "setDeviceStatus",
            "setDeviceStatusArray",
            "setDeviceStatusByRawData",
            "getDeviceStatus",
            "getDeviceStatusByRaswData",
            "requestRemoteService"
    };
}
