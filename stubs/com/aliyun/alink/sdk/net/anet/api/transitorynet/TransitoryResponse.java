// Replacement for the Alink SDK's one-shot response: data is the JSON text of the business data, the origin object the parsed MTopResponse.
package com.aliyun.alink.sdk.net.anet.api.transitorynet;

import com.aliyun.alink.sdk.net.anet.api.AResponse;

public class TransitoryResponse extends AResponse {
    private final Object originResponseObject;

    public TransitoryResponse(Object originResponseObject, Object data) {
        this.originResponseObject = originResponseObject;
        this.data = data;
    }

    public Object getOriginResponseObject() {
        return originResponseObject;
    }
}
