// Replacement for the Alink business SDK's mtop request type: the API method and its params.
package com.aliyun.alink.business.mtop;

import java.util.Map;

public interface IMTopRequest {
    String getMethod();

    Map<String, Object> getParams();
}
