// Wi-Fi provisioning stand-in: the device-center error (code and message) given to failure callbacks.
package com.aliyun.alink.business.devicecenter.base;

public class DCErrorCode {
    public static final String PROVISION_TIMEOUT = "PROVISION_TIMEOUT";
    public static final String PARAMS_ERROR = "PARAMS_ERROR";

    public final String code;
    public final String msg;

    public DCErrorCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return code + ": " + msg;
    }
}
