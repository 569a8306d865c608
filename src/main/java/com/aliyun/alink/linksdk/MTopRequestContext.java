/*
 * Holds one request and the caller's own context object; both fields are public and set directly.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.business.mtop.IMTopRequest;

/**
 * Mtop请求上下文, 作为onFinished的第二个参数传回
 */
public class MTopRequestContext {
    public IMTopRequest request;
    /** 调用方自带的上下文, 复制到 MTopResponse.reqContext */
    public Object userContext;
}
