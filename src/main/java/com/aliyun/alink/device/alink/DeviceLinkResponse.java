/*
 * Holds a reply to a device link request, an id plus a result of message, description, code and
 * payload, and converts it to and from JSON with fastjson. Each conversion logs its exception and
 * returns a fallback value instead of throwing.
 */
package com.aliyun.alink.device.alink;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.tools.ALog;

import java.io.Serializable;

public class DeviceLinkResponse implements Serializable {

    private static final String TAG = "ALinkResponse";
    private String id              = null;
    private Result result          = null;

    /**
     * Falls back to "{}" when serialization throws, so callers always receive parseable JSON text.
     */
    public static String getJSONString(DeviceLinkResponse rsp) {
        String ret = "{}";
        try {
            ret = JSON.toJSONString(rsp);
        } catch (Exception e) {
            ALog.e(TAG, "getJSONString()", e);
        }
        return ret;
    }

    /**
     * Serializes and then parses the text again, so the object reflects the fields fastjson
     * writes; it returns null only if that parse fails.
     */
    public static JSONObject getJSONObject(DeviceLinkResponse rsp) {
        JSONObject jsonObject = null;
        try {
            jsonObject = JSON.parseObject(getJSONString(rsp));
        } catch (Exception e) {
            ALog.e(TAG, "getJSONObject()", e);
        }
        return jsonObject;
    }

    /**
     * Returns null for malformed input, so callers must check the result before use.
     */
    public static DeviceLinkResponse parse(String jsonStr) {
        DeviceLinkResponse obj = null;
        try {
            obj = JSONObject.parseObject(jsonStr, DeviceLinkResponse.class);
        } catch (Exception e) {
            ALog.e(TAG, "parse()", e);
        }
        return obj;
    }

    public String getId() {
        return id;
    }

    public Result getResult() {
        return result;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * The data field is typed Object, so it keeps whatever JSON value the reply carried.
     */
    public static class Result implements Serializable {

        public String msg         = null;
        public String description = null;
        public String code        = null;
        public Object data        = null;
    }
}
