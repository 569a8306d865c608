/*
 * Sends device requests under service "devService" over the persistent connection and turns
 * replies into listener callbacks. request checks the shared static uuid: while it is empty, any
 * method other than registerDevice is parked as the context of a registerDevice request, and a
 * successful reply to that context-carrying request sends the parked one. ResponseCallback treats
 * code "1000" as success and stores the server time offset and uuid from getAlinkTime and
 * registerDevice replies. On error 4103 with sub-code 3001 or 3071 it inserts a loginDevice or
 * getAlinkTime request and then retries the original. Results reach the optional
 * DeviceLinkListener, either directly or on the UI thread.
 */
package com.aliyun.alink.device.alink;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.device.AlinkDeviceParams;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.ThreadTools;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.ARequest;
import com.aliyun.alink.sdk.net.anet.api.AResponse;
import com.aliyun.alink.sdk.net.anet.api.IOnCallListener;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.PersistentRequest;
import com.aliyun.alink.sdk.net.anet.persistentnet.PersistentNet;

public class DeviceLinkBusiness {

    public final static String ERROR_REGISTER_PARAMS_ERROR = "REGISTER_PARAMS_ERROR";
    public final static String ERROR_RESPONSE_WSF_BADRESPONSE = "RESPONSE_WSF_BADRESPONSE";
    private static final String TAG = ALog.makeLogTag(DeviceLinkBusiness.class);

    /**
     * Shared by all instances and by DeviceLinkRequest.prepareRequest; while empty, request routes
     * calls through registration.
     */
    public static String uuid = null;               // 全局UUID
    /**
     * Set by AlinkDevice.startDevice. Before that it is null, so registerDeviceReq returns null
     * and the call fails with REGISTER_PARAMS_ERROR.
     */
    public static AlinkDeviceParams deviceParams;   // 全局设备参数

    /**
     * Optional; when null, success and failure results are dropped.
     */
    private DeviceLinkListener listener = null;
    /**
     * One callback object per business instance, shared by every send this instance makes,
     * including inserted and resent requests.
     */
    private IOnCallListener connectWrapper = null;

    public DeviceLinkBusiness(DeviceLinkListener listener) {
        this.listener = listener;
        this.connectWrapper = new ResponseCallback();
    }

    public DeviceLinkBusiness() {
        this(null);
    }

    public void request(DeviceLinkRequest deviceLinkRequest) {
        ALog.d(TAG, "request()");
        if (deviceLinkRequest == null) {
            return;
        }

        // The caller's own context and force flag are copied onto the outgoing request.
        PersistentRequest persistentRequest = new PersistentRequest("devService");
        persistentRequest.payloadObj = deviceLinkRequest;
        persistentRequest.context = deviceLinkRequest.getContext();
        persistentRequest.force = deviceLinkRequest.force;

        // 注册设备需要在此做处理
        if (TextUtils.isEmpty(uuid) && !deviceLinkRequest.getMethod().equals("registerDevice")) {
            // The original request goes into the context of a registerDevice request, and
            // onSuccess resends it after registration. registerDevice itself skips this branch, so
            // it is never wrapped around itself.
            DeviceLinkRequest registerReq = DeviceLinkRequest.registerDeviceReq(deviceParams);
            if (registerReq == null) {
                ALog.d(TAG, "request(), get register request error");
                AError error = new AError();
                error.setSubMsg(ERROR_REGISTER_PARAMS_ERROR);
                // Missing or invalid device parameters fail the original request with sub-message
                // REGISTER_PARAMS_ERROR, and nothing is sent.
                listenerFailed(deviceLinkRequest, error);
            } else {
                ContextualRequest request = new ContextualRequest();
                request.payloadObj = registerReq;
                // The whole DeviceLinkRequest is stored, not just its context, so the callback can
                // resend it later.
                request.context = deviceLinkRequest;
                request.force = persistentRequest.force;
                request(request);
            }
        } else {
            request(persistentRequest);
        }
    }

    public void setListener(DeviceLinkListener listener) {
        this.listener = listener;
    }

    // 内嵌类 上下文请求
    private static class ContextualRequest extends PersistentRequest {
        /**
         * The subclass marks a send whose context holds a pending DeviceLinkRequest. The callback
         * tests instanceof on it to decide between resending that request and reporting to the
         * listener.
         */
        public ContextualRequest() {
            this.serviceName = "devService";
        }
    }

    public DeviceLinkListener getListener() {
        return this.listener;
    }

    // 内部函数
    // 将PersistentRequest转换为DeviceLinkRequest
    private static DeviceLinkRequest convert(PersistentRequest persistentRequest) {
        DeviceLinkRequest linkRequest = null;

        // A String payload is parsed with DeviceLinkRequest.parse, a DeviceLinkRequest payload is
        // used as is, and any other type yields null.
        if (persistentRequest != null && persistentRequest.payloadObj != null) {
            // 转payloadObj转换为ALinkRequest, 这里的类型均为DeviceLinkRequest
            // 为防止错误调用时传入 String, 这里作类型兼容性处理
            if (persistentRequest.payloadObj instanceof String) {
                linkRequest = DeviceLinkRequest.parse((String) persistentRequest.payloadObj);
            } else if (persistentRequest.payloadObj instanceof DeviceLinkRequest) {
                linkRequest = (DeviceLinkRequest) persistentRequest.payloadObj;
            } else {
                linkRequest = null;
            }

            // For a contextual send, the inner request takes over the parked request's own
            // context, so callbacks about it carry the caller's data.
            if (linkRequest != null && persistentRequest.context instanceof DeviceLinkRequest) {
                linkRequest.setContext(((DeviceLinkRequest) persistentRequest.context).getContext());
            }
        }

        return linkRequest;
    }

    private static DeviceLinkResponse convert(AResponse response) {
        // Only String data is parsed; any other reply yields null, which onSuccess reports as a
        // bad response.
        if (response == null) {
            return null;
        } else if (response.data == null || !(response.data instanceof String)) {
            return null;
        } else {
            return DeviceLinkResponse.parse((String) response.data);
        }
    }

    private void request(PersistentRequest persistentRequest) {
        if (persistentRequest != null) {
            // Sent asynchronously; the outcome arrives at connectWrapper's onSuccess or onFailed.
            PersistentNet.getInstance().asyncSend(persistentRequest, connectWrapper);
        }
    }

    // 设备请求重做
    //      参数一 重做方法名
    //      参数二 重做源请求
    private void retryBeforeRequest(String method, DeviceLinkRequest origin) {
        // 创建一个DeviceLinkRequest请求
        DeviceLinkRequest tempRequest = new DeviceLinkRequest(method);
        // Sends `method` first with origin as context. A "1000" reply to it resends origin through
        // the public request method, which checks uuid again.
        tempRequest.force = origin.force;

        // 包装成上下文请求
        ContextualRequest request = new ContextualRequest();
        request.payloadObj = tempRequest;
        request.context = origin;
        request.force = origin.force;

        request(request);
    }

    // 请求回调处理
    private class ResponseCallback implements IOnCallListener {
        public boolean needUISafety() {
            return false;
        }

        // 回调处理
        public void onSuccess(ARequest request, AResponse response) {
            // Assumes the network layer hands back the same PersistentRequest passed to asyncSend.
            PersistentRequest persistentRequest = (PersistentRequest) request;
            ALog.d("ALinkConnectWrapper", "onSuccess(): request: " + (request != null ? persistentRequest.payloadObj : "null"));
            ALog.d("ALinkConnectWrapper", "onSuccess(): response: " + (response != null ? response.data : "null"));
            DeviceLinkRequest linkRequest = convert(persistentRequest);
            DeviceLinkResponse linkResponse = convert(response);
            String method = linkRequest != null ? linkRequest.getMethod() : null;
            DeviceLinkResponse.Result result = linkResponse != null ? linkResponse.getResult() : null;
            if (result != null && !TextUtils.isEmpty(result.code)) {
                // "1000" is the only success code. Example: a getAlinkTime reply with "1000"
                // updates utcDiff; because retryBeforeRequest sent it as a ContextualRequest, the
                // original call is then resent.
                if ("1000".equals(result.code)) {
                    // 成功
                    if ("getAlinkTime".equals(method)) {
                        updateUtcDiff(linkResponse);
                    }
                    if ("registerDevice".equals(method)) {
                        updateUuid(linkResponse);
                    }

                    // 将请求的响应返回业务请求
                    if (request != null && request instanceof ContextualRequest) {
                        // The intermediate step is not reported. The parked request goes out again
                        // and its own reply reaches listenerSuccess later, provided it is not
                        // wrapped again.
                        DeviceLinkRequest contextualRequest = ((DeviceLinkRequest) persistentRequest.context);
                        if (contextualRequest != null) {
                            request(contextualRequest);
                        }
                    } else {
                        listenerSuccess(linkRequest, linkResponse);
                    }
                } else {
                    // A server error code becomes the sub-message and its msg the message. For a
                    // contextual send, linkRequest is the inserted step (register, login or time),
                    // not the parked request.
                    AError error = new AError();
                    error.setMsg(result.msg);
                    error.setSubMsg(result.code);
                    listenerFailed(linkRequest, error);
                }
            } else {
                // A missing result or empty code is reported as code 4201 with
                // RESPONSE_WSF_BADRESPONSE.
                AError error = new AError();
                error.setCode(4201);
                error.setSubMsg(ERROR_RESPONSE_WSF_BADRESPONSE);
                listenerFailed(linkRequest, error);
            }
        }

        // 错误处理
        public void onFailed(ARequest request, AError error) {
            PersistentRequest persistentRequest = (PersistentRequest) request;
            if (error.getCode() == 4103) {
                int subCode = error.getSubCode();
                DeviceLinkRequest linkRequest = convert(persistentRequest);
                String method = linkRequest != null ? linkRequest.getMethod() : null;
                // The sub-code is compared as a decimal string; for example 3001 becomes "3001".
                if ("3001".equals("" + subCode)) {
                    // Session过期，需要重新登录
                    if (request != null && request instanceof ContextualRequest) {
                        // An inserted step that hits the same error is not retried again: the
                        // failure is reported against the parked original, and the context is
                        // cleared.
                        DeviceLinkRequest contextualRequest = ((DeviceLinkRequest) persistentRequest.context);
                        listenerFailed(contextualRequest, error);
                        persistentRequest.context = null;
                    } else if (!"loginDevice".equals(method) && !"logoutDevice".equals(method)) {
                        // Other methods are retried after a fresh login. A failing loginDevice or
                        // logoutDevice is reported as is, since logging in first would not help.
                        retryBeforeRequest("loginDevice", linkRequest);
                    } else {
                        listenerFailed(linkRequest, error);
                    }
                } else if ("3071".equals("" + subCode)) {
                    // 需要更新服务器时间
                    if (request != null && request instanceof ContextualRequest) {
                        DeviceLinkRequest contextualRequest = ((DeviceLinkRequest) persistentRequest.context);
                        listenerFailed(contextualRequest, error);
                        persistentRequest.context = null;
                    } else if ("getAlinkTime".equals(method)) {
                        listenerFailed(linkRequest, error);
                    } else {
                        // Any method other than getAlinkTime is retried after a time sync that
                        // refreshes utcDiff.
                        retryBeforeRequest("getAlinkTime", linkRequest);
                    }
                } else {
                    // 其它网络状态
                    listenerFailed(linkRequest, error);
                }
            } else {
                ALog.d("ALinkConnectWrapper", "onFailed()");
                // Errors other than 4103 are reported without any retry.
                listenerFailed(convert(persistentRequest), error);
            }
        }

        /**
         * result.data is serialised and reparsed to read "time" in seconds, and diff is server
         * seconds minus local seconds. Example: server "1000" with local millis 990500 gives 990
         * and a diff of 10. A non-numeric time throws and is only logged, leaving utcDiff
         * unchanged.
         */
        private void updateUtcDiff(DeviceLinkResponse linkResponse) {
            ALog.d("ALinkConnectWrapper", "updateUTCDiffWithServerTime()");
            try {
                DeviceLinkResponse.Result result = linkResponse != null ? linkResponse.getResult() : null;
                if (result != null && result.data != null) {
                    String jSON = JSONObject.toJSONString(result.data);
                    if (!TextUtils.isEmpty(jSON)) {
                        JSONObject jObj = JSONObject.parseObject(jSON);
                        if (jObj != null && jObj.containsKey("time")) {
                            String strTime = jObj.getString("time");
                            if (!TextUtils.isEmpty(strTime)) {
                                ALog.d("ALinkConnectWrapper", "updateUTCDiffWithServerTime(): time: " + strTime);
                                Long diff = Long.parseLong(strTime) - System.currentTimeMillis() / 1000;
                                synchronized (DeviceLinkConfig.utcDiff) {
                                    // Read by DeviceLinkRequest.prepareSystem and sign, which add
                                    // it to local seconds.
                                    DeviceLinkConfig.utcDiff = diff;
                                }
                                ALog.d("ALinkConnectWrapper", "updateUTCDiffWithServerTime(): diff: " + DeviceLinkConfig.utcDiff);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ALog.e("ALinkConnectWrapper", "updateUTCDiffWithServerTime()", e);
            }
        }

        /**
         * Reads "uuid" the same way as the time field. A missing or empty value leaves the
         * previous uuid in place.
         */
        private void updateUuid(DeviceLinkResponse linkResponse) {
            ALog.d("ALinkConnectWrapper", "updateUUID()");
            try {
                DeviceLinkResponse.Result result = linkResponse != null ? linkResponse.getResult() : null;

                if (result != null && result.data != null) {
                    String jSON = JSONObject.toJSONString(result.data);
                    if (!TextUtils.isEmpty(jSON)) {
                        JSONObject jObj = JSONObject.parseObject(jSON);
                        if (jObj != null && jObj.containsKey("uuid")) {
                            String strUuid = jObj.getString("uuid");
                            if (!TextUtils.isEmpty(strUuid)) {
                                ALog.d("ALinkConnectWrapper", "updateUUID(): uuid = " + strUuid);
                                synchronized (strUuid) {
                                    // From here on, request sends calls directly, and
                                    // prepareRequest puts this uuid into each request block.
                                    DeviceLinkBusiness.uuid = strUuid;
                                }
                                ALog.d("ALinkConnectWrapper", "updateUUID(): succ");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ALog.e("ALinkConnectWrapper", "updateUUID()", e);
            }
        }
    }

    /**
     * Runs on the UI thread when the listener asks for it, otherwise on the callback's thread.
     * Without a listener the result is dropped.
     */
    private void listenerSuccess(DeviceLinkRequest request, DeviceLinkResponse result) {
        if (getListener() != null) {
            if (getListener().isRunOnUiThread()) {
                ThreadTools.runOnUiThread(new DeviceLinkSuccessTask(this, request, result));
            } else {
                getListener().onSuccess(request, result);
            }
        }
    }

    private void listenerFailed(DeviceLinkRequest request, AError error) {
        if (getListener() != null) {
            if (getListener().isRunOnUiThread()) {
                ThreadTools.runOnUiThread(new DeviceLinkFailureTask(this, request, error));
            } else {
                getListener().onFailed(request, error);
            }
        }
    }

    /**
     * isRunOnUiThread is checked again on every callback, not fixed at registration.
     */
    public interface DeviceLinkListener {
        boolean isRunOnUiThread();

        void onSuccess(DeviceLinkRequest request, DeviceLinkResponse result);

        void onFailed(DeviceLinkRequest request, AError error);
    }
}
