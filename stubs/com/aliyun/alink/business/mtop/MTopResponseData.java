// Replacement for the Alink business SDK's reply data: code "1000" is success, data the result.
package com.aliyun.alink.business.mtop;

public class MTopResponseData {
    public String code;
    public String msg;
    public String description;
    public Object data;
}
