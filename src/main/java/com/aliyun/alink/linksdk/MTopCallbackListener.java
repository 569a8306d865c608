package com.aliyun.alink.linksdk;

import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopResponse;

/**
 * 接收经MTopFinishListenerWrapper处理后的Mtop结果
 */
public interface MTopCallbackListener {
    /**
     * @return true 在UI线程回调, false 在工作线程回调
     */
    boolean needUISafety();

    /** data.code 为 "1000" */
    void onSuccess(IMTopRequest request, MTopResponse response);

    /** 网络/会话/签名错误 (101-105) 或业务错误码 */
    void onFailure(IMTopRequest request, MTopResponse response);
}
