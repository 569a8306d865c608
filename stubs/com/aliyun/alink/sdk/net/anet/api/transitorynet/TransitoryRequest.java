// Replacement for the Alink SDK's one-shot (mtop) request: method, params and transport options.
package com.aliyun.alink.sdk.net.anet.api.transitorynet;

import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.sdk.net.anet.api.ARequest;

import java.util.HashMap;
import java.util.Map;

public class TransitoryRequest extends ARequest implements IMTopRequest {
    /** When true the SDK attaches the app's IoT token; the token request itself sets it false. */
    public boolean needToken = true;
    private String method;
    private HashMap<String, Object> params = new HashMap<>();
    private final Map<String, String> opts = new HashMap<>();

    public void setMethod(String method) { this.method = method; }

    @Override
    public String getMethod() { return method; }

    public void setParams(HashMap<String, Object> params) {
        this.params = params == null ? new HashMap<String, Object>() : params;
    }

    public void putParam(String key, String value) { params.put(key, value); }

    public void putOpts(String key, String value) { opts.put(key, value); }

    @Override
    public Map<String, Object> getParams() { return params; }
}
