// Replacement for the Alink network SDK's response base class: data holds the reply body.
package com.aliyun.alink.sdk.net.anet.api;

public class AResponse {
    public Object data;
}
