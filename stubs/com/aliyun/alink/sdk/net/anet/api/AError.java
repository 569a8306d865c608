// Replacement for the Alink network SDK's error object (code, sub code, messages).
package com.aliyun.alink.sdk.net.anet.api;

public class AError {
    private int code;
    private int subCode;
    private String msg;
    private String subMsg;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public int getSubCode() { return subCode; }
    public void setSubCode(int subCode) { this.subCode = subCode; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
    public void setSubMsg(String subMsg) { this.subMsg = subMsg; }

    @Override
    public String toString() {
        return "AError{code=" + code + ", subCode=" + subCode + ", msg=" + msg + ", subMsg=" + subMsg + "}";
    }
}
