// Replacement for the Alink business SDK's parsed mtop reply (fastjson bean: {"data":{"code","msg","data"}}).
package com.aliyun.alink.business.mtop;

import mtopsdk.mtop.domain.MtopResponse;

public class MTopResponse {
    public MTopResponseData data;
    public transient MtopResponse originalMtopResponse;
    public transient Object reqContext;
    private String api;
    private String v;

    public String getApi() { return api; }
    public void setApi(String api) { this.api = api; }
    public String getV() { return v; }
    public void setV(String v) { this.v = v; }
}
