package com.aliyun.alink.device.alink;

/**
 * 设备连接的环境类
 */
public enum DeviceLinkEnv {

    // Daily 日常环境
    Daily,

    // Preview 预发环境
    Preview,

    // Online 生产环境
    Online,

    // Sandbox 沙箱环境
    Sandbox

}
