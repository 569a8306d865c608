// Replacement for the Alink persistent-connection request: a service name and a payload.
package com.aliyun.alink.sdk.net.anet.api.persistentnet;

import com.aliyun.alink.sdk.net.anet.api.ARequest;

public class PersistentRequest extends ARequest {
    public String serviceName;
    public Object payloadObj;
    public Object context;
    public boolean force;

    public PersistentRequest() {
    }

    public PersistentRequest(String serviceName) {
        this.serviceName = serviceName;
    }
}
