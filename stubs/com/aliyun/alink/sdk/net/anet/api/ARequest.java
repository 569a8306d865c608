// Replacement for the Alink network SDK's request base class.
package com.aliyun.alink.sdk.net.anet.api;

public class ARequest {
}
