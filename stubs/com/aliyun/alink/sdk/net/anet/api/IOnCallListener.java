// Replacement for the Alink network SDK's call listener.
package com.aliyun.alink.sdk.net.anet.api;

public interface IOnCallListener {
    void onSuccess(ARequest request, AResponse response);

    void onFailed(ARequest request, AError error);

    /** true: the SDK delivers the result on the main thread. */
    boolean needUISafety();
}
