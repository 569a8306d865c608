package com.aliyun.alink.device.alink;

/**
 * 设备鉴权配置
 * Written by AlinkDevice.startDevice, read by DeviceLinkRequest when it builds and signs a body.
 * alinkVersion "1.0" signs with MD5 over the text plus the product secret, "1.0.1" with
 * HMAC-MD5 keyed by the device secret. utcDiff is server time minus local time in seconds.
 */
public class DeviceLinkConfig {
    public static String alinkKey = null;
    public static String alinkSecret = null;
    /**
     * Defaults to "1.0", the MD5 scheme over the text and product secret, until
     * AlinkDevice.startDevice sets it.
     */
    public static String alinkVersion = "1.0";
    public static String cid = null;
    /** Boxed and never null: callers lock on it and add it to a long. */
    public static Long utcDiff = 0L;
}
