/*
 * Turns an mtop finish event into exactly one success or failure dispatch to the wrapped listener.
 * A transport failure becomes an error response with a local code from 101 to 105. A transport
 * success has its body parsed as JSON into an MTopResponse, and only a business code of "1000"
 * counts as success. Every result goes through dispatchResponse, which posts an MTopDispatchTask
 * on the thread the listener asks for. A null event dispatches nothing.
 */
package com.aliyun.alink.linksdk;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.business.mtop.MTopResponseData;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.ThreadTools;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopResponse;

/**
 * Mtop onFinished再处理
 *
 */
public class MTopFinishListenerWrapper implements MtopCallback.MtopFinishListener {

    private static String TAG = "MTopFinishListenerWrapper";

    MTopCallbackListener listener = null;

    public MTopFinishListenerWrapper(MTopCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFinished(MtopFinishEvent event, Object context) {
        ALog.d(TAG, "onFinished()");
        if (event != null) {
            // The context passed with the request must be an MTopRequestContext or null. With
            // null, both request and user context are null.
            MTopRequestContext requestContext = (MTopRequestContext) context;
            IMTopRequest request = requestContext != null ? requestContext.request : null;
            Object userContext = (requestContext != null) ? requestContext.userContext : null;
            if (requestContext != null) {
                userContext = requestContext.userContext;
                request = requestContext.request;
            }
            MtopResponse mtopResponse = event.getMtopResponse();
            // On failure this call has already dispatched the error response, so the else branch
            // below only logs.
            boolean apiSuccess = handleMtopApiResponse(mtopResponse, request, userContext);
            if (apiSuccess) {
                MTopResponse mTopResponse = null;
                try {
                    // Decodes the bytes with the platform default charset. Null bytes or bad JSON
                    // throw, and the exception is caught and logged.
                    String stringData = new String(mtopResponse.getBytedata());
                    ALog.d(TAG, "data: " + stringData);
                    mTopResponse = JSON.parseObject(stringData, MTopResponse.class);
                } catch (Exception e) {
                    ALog.e(TAG, "onFinished()", e);
                }

                // A failed parse leaves an empty response with no data. checkBusinessResult then
                // reports it as failure code 101 instead of dropping the callback.
                if (mTopResponse == null) {
                    mTopResponse = new MTopResponse();
                }
                // Copies the caller's context and the raw response onto the parsed object, so
                // listeners can match replies to requests either way.
                mTopResponse.reqContext = userContext;
                mTopResponse.originalMtopResponse = mtopResponse;
                mTopResponse.setApi(mtopResponse.getApi());
                mTopResponse.setV(mtopResponse.getV());

                if (checkBusinessResult(request, mTopResponse)) {
                    dispatchResponse(request, mTopResponse, true);
                }
            } else {
                ALog.d(TAG, "onFinished(): mtop request failed");
            }
        }
    }

    private boolean handleMtopApiResponse(MtopResponse mtopResponse, IMTopRequest request, Object userContext)  {
        boolean apiSuccess = false;
        if (mtopResponse != null) {
            ALog.d(TAG, "processMtopAPIResponse(): api: " + mtopResponse.getApi());
            ALog.d(TAG, "processMtopAPIResponse(): isApiSuccess(): " + mtopResponse.isApiSuccess());
            ALog.d(TAG, "processMtopAPIResponse(): retCode: " + mtopResponse.getRetCode());
            ALog.d(TAG, "processMtopAPIResponse(): retMsg: " + mtopResponse.getRetMsg());
        }

        // Anything other than a non-null, API-successful response is turned into an error response
        // here and dispatched as a failure.
        if (mtopResponse != null && mtopResponse.isApiSuccess()) {
            apiSuccess = true;
        } else {
            MTopResponse myMTopResponse = new MTopResponse();
            myMTopResponse.reqContext = userContext;
            myMTopResponse.data = new MTopResponseData();
            myMTopResponse.data.data = null;
            if (mtopResponse != null) {
                myMTopResponse.data.msg = mtopResponse.getRetMsg();
                myMTopResponse.data.description = mtopResponse.getRetMsg();
            }
            // A missing response gets code 101 with a fixed message. Otherwise the transport's own
            // message is kept and only the code is chosen below.
            if (mtopResponse == null) {
                myMTopResponse.data.msg = "未知错误: 无数据返回";
                myMTopResponse.data.description = "未知错误: 无数据返回";
                myMTopResponse.data.code = "101";
            } else {
                // The checks run in order and the first match wins. A response that has both an
                // illegal signature and a network error gets 102. Network loss (103) also replaces
                // the message. Cases that match nothing fall back to 105, the same code used for
                // 41X results.
                if (mtopResponse.isIllegelSign()) {
                    myMTopResponse.data.code = "102";
                } else if (mtopResponse.is41XResult()) {
                    myMTopResponse.data.code = "105";
                } else if (mtopResponse.isNetworkError()
                        || mtopResponse.isNoNetwork()) {
                    // 没网络
                    myMTopResponse.data.msg = "网络连接已经断开";
                    myMTopResponse.data.description = myMTopResponse.data.msg;
                    myMTopResponse.data.code = "103";
                } else if (mtopResponse.isSessionInvalid()) {
                    // session失效
                    ALog.d(TAG, "onFinished(): session invalid");
                    myMTopResponse.data.code = "104";
                } else {
                    myMTopResponse.data.code = "105";
                }

            }
            myMTopResponse.originalMtopResponse = mtopResponse;
            if (mtopResponse != null) {
                myMTopResponse.setApi(mtopResponse.getApi());
                myMTopResponse.setV(mtopResponse.getV());
            }

            dispatchResponse(request, myMTopResponse, false);
        }

        return apiSuccess;
    }

    private boolean checkBusinessResult(IMTopRequest request, MTopResponse response)  {
        boolean success = false;
        // Example: data.code "1000" returns true and the caller dispatches success. Any other
        // code, or missing data, dispatches failure here and returns false.
        if (response.data != null && "1000".equals(response.data.code)) {
            success = true;
        } else {
            if (response.data == null) {
                response.data = new MTopResponseData();
                response.data.code = "101";
                response.data.description = "未知错误: 无数据返回";
                response.data.msg = "未知错误: 无数据返回";
            }
            dispatchResponse(request, response, false);
        }
        return success;
    }

    private void dispatchResponse(IMTopRequest request, MTopResponse response, boolean successOrFailure) {
        // Without a listener the result is dropped. needUISafety() chooses the thread that
        // ThreadTools runs the task on.
        if (listener != null) {
            ThreadTools.submitTask(new MTopDispatchTask(this, successOrFailure, request, response), listener.needUISafety());
        }
    }
}
