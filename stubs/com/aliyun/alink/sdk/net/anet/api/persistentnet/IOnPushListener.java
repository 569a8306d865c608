// Replacement for the Alink push listener: filter(method) picks the pushes, onCommand gets the whole message.
package com.aliyun.alink.sdk.net.anet.api.persistentnet;

public interface IOnPushListener {
    void onCommand(String message);

    boolean filter(String method);
}
