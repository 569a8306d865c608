/*
 * Builds one JSON-RPC style call (method, params, a "system" block and a "request" block) and
 * serialises it to the JSON body sent on the connection. generateRequest fills the system block
 * from static DeviceLinkConfig and the request block from cid and the shared uuid, then draws a
 * new id from a process-wide counter and signs. The signature covers the sorted request entries
 * plus the time, using HMAC-MD5 keyed with the secret for version "1.0.1" and otherwise MD5 with
 * the secret appended. The JSON is cached in data; setters for method, params, system and request
 * clear it, and toString returns the cache or generates a new body.
 */
package com.aliyun.alink.device.alink;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.device.AlinkDeviceParams;
import com.aliyun.alink.linksdk.tools.ALog;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 设备连接的请求实体类
 */
public class DeviceLinkRequest implements Serializable {

    private static final String TAG = "DeviceLinkRequest";

    /**
     * Shared by all instances; the first generated request gets id 1, and every generateRequest
     * call takes the next value.
     */
    private static AtomicLong atomicLong = new AtomicLong();

    private long id;
    private String method = null;
    private Object params = null;
    private Map<String, Object> system = null;
    private Map<String, Object> request = null;

    /**
     * Copied into PersistentRequest.force by DeviceLinkBusiness.
     */
    public transient boolean force = false;                 //强制请求
    /**
     * Carries caller data or a parked request for DeviceLinkBusiness; set via setContext.
     */
    private transient Object context = null;                //上下文
    private transient String data = null;                   //缓存的请求Body

    public DeviceLinkRequest(String method) {
        this.method = method;
    }

    public DeviceLinkRequest() {
        this(null);
    }

    /**
     * @return 请求的JSON字符串; 如果params为null，params会被初始化为空Map
     */
    public String generateRequest() {
        // Both blocks must be filled before sign, which reads the request entries and rewrites the
        // system time.
        prepareSystem();
        prepareRequest();

        this.id = atomicLong.incrementAndGet();

        // A null params becomes an empty map, so the body carries {} rather than null.
        if (null == this.params) {
            this.params = new HashMap<String, Object>();
        }

        // sign may return null when the key or secret is empty, leaving a null "sign" entry.
        if (this.system != null) {
            this.system.put("sign", sign());
        }

        this.data = JSON.toJSONString(this);

        ALog.d(TAG, "generateRequest(): return: " + this.data);

        return this.data;
    }

    @Override
    public String toString() {
        // With no cache, toString generates a body, so it consumes an id and stamps the current
        // time.
        return data == null ? generateRequest() : data;
    }

    /**
     * id, method and params come from the JSON, but the system and request blocks are refreshed
     * from the current config and uuid. Empty input or a parse failure returns null.
     */
    public static DeviceLinkRequest parse(String strJSON) {
        DeviceLinkRequest r = null;
        if (!TextUtils.isEmpty(strJSON)) {
            try {
                r = JSON.parseObject(strJSON, DeviceLinkRequest.class);
                if (null != r) {
                    r.prepareSystem();
                    r.prepareRequest();
                }
            } catch (Exception e) {
                ALog.e(TAG, "parse()", e);
                r = null;
            }
        }
        return r;
    }

    /**
     * Returns null for null or invalid parameters; the values are copied as they are, nulls
     * included.
     */
    public static DeviceLinkRequest registerDeviceReq(AlinkDeviceParams params) {
        DeviceLinkRequest request = null;
        if (params != null && params.isValid()) {

            request = new DeviceLinkRequest("registerDevice");
            Map<String, Object> pathMap = new HashMap<String, Object>();
            pathMap.put("manufacturer", params.manufacturer);
            pathMap.put("name", params.name);
            pathMap.put("category", params.category);
            pathMap.put("type", params.type);
            pathMap.put("version", params.version);
            pathMap.put("description", params.description);
            pathMap.put("model", params.model);
            pathMap.put("sn", params.sn);
            pathMap.put("mac", params.mac);

            request.setParams(pathMap);
        }
        return request;
    }

    public long getId() {
        return id;
    }

    public String getMethod() {
        return method;
    }

    public Object getParams() {
        return params;
    }

    public Map<String, Object> getSystem() {
        return system;
    }

    public Map<String, Object> getRequest() {
        return request;
    }

    public Object getContext() {
        return context;
    }

    public void setMethod(String method) {
        this.method = method;
        // Clearing the cache makes the next toString rebuild the body with this change.
        this.data = null;
    }

    public void setParams(Object params) {
        this.params = params;
        this.data = null;
    }

    public void setSystemParams(Map<String, Object> sys) {
        this.system = sys;
        this.data = null;
    }

    public void setRequestParams(Map<String, Object> path) {
        this.request = path;
        this.data = null;
    }

    public void setContext(Object context) {
        // Does not clear data, because the context is not written into the cached body here.
        this.context = context;
    }

    // 填充签名字段
    private String sign() {

        // 参数排序
        List<String> keysList = new ArrayList<String>();
        // Example: a request block {cid:"c", target:"", uuid:"u"} sorts to "cid:c,target:,uuid:u,"
        // and then gets "time:100" appended. Version "1.0" adds ",secret:" plus the secret before
        // taking the MD5.
        keysList.addAll(this.request.keySet());
        Collections.sort(keysList);

        // 校验参数
        String sign = "";
        for (String key : keysList) {
            sign = appendStrs(sign, key, ":", this.request.get(key), ",");
        }

        if (null == system) {
            prepareSystem();
        }
        // The time is rewritten with the same formula as prepareSystem, so the signed time equals
        // the sent time.
        system.put("time", "" + (DeviceLinkConfig.utcDiff + System.currentTimeMillis() / 1000));
        sign = appendStrs(sign, "time:", "" + system.get("time"));

        // 计算签名并填充参数
        if (TextUtils.isEmpty(DeviceLinkConfig.alinkSecret) || TextUtils.isEmpty(DeviceLinkConfig.alinkKey)) {
            // With no key or secret the signature is null rather than a hash of an empty secret.
            ALog.d(TAG, "sign: alinkkey or alinkSecurity is empty");
            return null;
        }

        if ("1.0.1".equals(DeviceLinkConfig.alinkVersion)) {
            // The secret is the HMAC key and is not appended to the signed text.
            return hMacMD5(DeviceLinkConfig.alinkSecret, sign);
        }

        sign = appendStrs(sign, ",", "secret:", DeviceLinkConfig.alinkSecret);
        // md5 returns "" if hashing fails.
        return md5(sign).toLowerCase(Locale.ENGLISH);
    }

    private void prepareSystem() {
        if (null == system) {
            system = new HashMap<String, Object>();
        }
        // Overwrites any existing entries, so parsed requests take the current version, key and
        // time.
        system.put("alink", DeviceLinkConfig.alinkVersion);
        system.put("jsonrpc", "2.0");
        system.put("lang", "en");
        system.put("key", DeviceLinkConfig.alinkKey);
        system.put("time", "" + (DeviceLinkConfig.utcDiff + System.currentTimeMillis() / 1000));
    }

    private void prepareRequest() {
        if (null == request) {
            request = new HashMap<String, Object>();
        }
        // Unset cid or uuid are sent as "" rather than null.
        request.put("cid", TextUtils.isEmpty(DeviceLinkConfig.cid) ? "" : DeviceLinkConfig.cid);
        request.put("uuid", TextUtils.isEmpty(DeviceLinkBusiness.uuid) ? "" : DeviceLinkBusiness.uuid);
        request.put("target", "");
    }

    /**
     * Null elements append nothing, so a null request value leaves just "key:," in the signed
     * text.
     */
    private static String appendStrs(Object... str) {
        String result = "";
        if (str != null && str.length > 0) {
            StringBuffer sb = new StringBuffer();
            for (Object e : str) {
                sb.append(e != null ? e.toString() : "");
            }
            result = sb.toString();
        }
        return result;
    }

    private static String md5(String content) {
        // STEP1 获取字符串 content 的字节数组
        // STEP2 得到一个MD5实例
        // STEP3 执行摘要运算，返回的就是存放摘要结果的字节数组
        byte[] bb = null;
        try {
            bb = MessageDigest.getInstance("MD5").digest(content.getBytes("utf-8"));
        } catch (Exception e) {
            ALog.e(TAG, "md5(): Exception: " + e.getMessage());
            bb = null;
        }
        return bb == null ? "" : bytesToHexString(bb);
    }

    /**
     * 将字节转成16进制的字符串
     *
     * @param src 字节数组
     * @return 16进制字符串, 数组为空时返回空字符串
     */
    private static String bytesToHexString(byte[] src) {
        String res = "";
        if (src == null || src.length <= 0) {
            return res;
        } else {
            StringBuilder stringBuilder = new StringBuilder(src.length * 2);
            for (int i = 0; i < src.length; i++) {
                // Masks to 0..255 and pads single digits. Example: byte -1 becomes 255, giving
                // "ff"; byte 5 gives "05".
                int v = src[i] & 0xFF;
                if (v < 0x10) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(Integer.toHexString(v));
            }
            res = stringBuilder.toString();
        }
        return res;
    }

    /**
     * HMAC/MD5 数据摘要算法
     *
     * @param key  密钥
     * @param data 待摘要的数据
     * @return 成功，则返回摘要字符串，否则返回空字符串
     */

    private static String hMacMD5(String key, String data) {
        // 初始化秘钥
        SecretKey secretKey = null;
        try {
            // Each step returns "" on failure instead of throwing, so sign can yield an empty
            // signature.
            secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5");
        } catch (Exception e) {
            ALog.d(TAG, "HMacMD5(), error,e=" + e.toString());
            return "";
        }

        // 生成一个指定 Mac 算法 的 Mac 对象
        Mac mac = null;
        try {
            mac = Mac.getInstance(secretKey.getAlgorithm());
        } catch (Exception e) {
            ALog.d(TAG, "HMacMD5(), error,e=" + e.toString());
            return "";
        }

        // 用给定密钥初始化 Mac 对象
        try {
            mac.init(secretKey);
        } catch (Exception e) {
            ALog.d(TAG, "HMacMD5(), error,e=" + e.toString());
            return "";
        }

        byte[] b;
        try {
            // 完成 Mac 操作
            b = mac.doFinal(data.getBytes("UTF-8"));
        } catch (Exception e) {
            ALog.d(TAG, "HMacMD5(), error,e=" + e.toString());
            return "";
        }

        return b == null ? "" : bytesToHexString(b);
    }
}
