/*
 * Holds the device description and credentials that AlinkDevice.startDevice and
 * DeviceLinkRequest.registerDeviceReq read. The caller fills the public fields before starting.
 * isValid decides whether startDevice proceeds and whether a registration request can be built.
 * toString masks both secrets, so the logging in isValid and startDevice prints "***" in their
 * place.
 */
package com.aliyun.alink.device;

import android.text.TextUtils;

import com.aliyun.alink.linksdk.tools.ALog;

// 设备参数类
//    用于保存设备运行时需要用到的一些信息
public class AlinkDeviceParams {
    private static final String TAG = "AlinkDeviceParams";

    // 设备元信息
    //     厂商
    public String manufacturer = null;
    //     设备名字
    public String name = null;
    //     类型
    public String category = null;
    //     子类型
    public String type = null;
    //     版本
    public String version = null;
    //     描述
    public String description = null;
    //     型号,必填项
    public String model = null;
    //     SN号，当mac地址不存在时,必须选择sn号
    public String sn = null;
    //     MAC地址，当sn号不存在时,必须选择mac地址
    public String mac = null;

    // Cid
    public String cid = "2D0044000F47333139373038";

    // 产品密钥信息
    public String productKey = null;
    /**
     * Used as the signing secret only when the deviceID/deviceSecret pair is incomplete.
     */
    public String productSecret = null;

    // 设备密钥信息
    public String deviceID = null;
    /**
     * When both this and deviceID are non-empty, startDevice uses them in place of the product
     * pair.
     */
    public String deviceSecret = null;

    // 以字符串形式获取对象数据, 密钥不输出明文
    @Override
    public String toString() {
        // A set secret prints as "***", even an empty one, and a null secret prints as "null".
        // Keys, IDs and cid print as they are.
        return "AlinkDeviceParams:["
                + "manufacturer = " + manufacturer + ","
                + "name = " + name + ","
                + "category = " + category + ","
                + "type = " + type + ","
                + "version=" + version + ","
                + "description = " + description + ","
                + "model=" + model + ","
                + "sn = " + sn + ","
                + "mac = " + mac + ","
                + "cid = " + cid + ","
                + "productKey = " + productKey + ","
                + "productSecret = " + (productSecret == null ? null : "***") + ","
                + "deviceID = " + deviceID + ","
                + "deviceSecret = " + (deviceSecret == null ? null : "***") + "]";
    }

    // 判断参数的有效性
    //      有productKey与productSecret, 或有deviceID与deviceSecret
    //      必须有型号, 以及Sn号或Mac地址
    public boolean isValid() {

        // 打印参数
        ALog.d(TAG, "isValid(), self: " + this.toString());

        // 判断参数有效性
        if (((!TextUtils.isEmpty(productKey) && !TextUtils.isEmpty(productSecret)) ||
                (!TextUtils.isEmpty(deviceID) && !TextUtils.isEmpty(deviceSecret))) &&
                !TextUtils.isEmpty(model) &&
                (!TextUtils.isEmpty(mac) || !TextUtils.isEmpty(sn))) {
            // Needs a complete credential pair, a model, and mac or sn. Example: productKey and
            // productSecret set, model set, mac empty and sn set gives true. productKey with only
            // deviceSecret gives false, because neither pair is complete.
            return true;
        }
        return false;
    }
}
