// Replacement for the mtop SDK's raw response: API name, version, return code and message, body bytes.
package mtopsdk.mtop.domain;

public class MtopResponse {
    public static final String SUCCESS = "SUCCESS";
    public static final String ILLEGAL_SIGN = "FAIL_SYS_ILLEGAL_SIGN";
    public static final String SESSION_EXPIRED = "FAIL_SYS_SESSION_EXPIRED";
    public static final String NETWORK_ERROR = "ANDROID_SYS_NETWORK_ERROR";
    public static final String NO_NETWORK = "ANDROID_SYS_NO_NETWORK";

    private String api;
    private String v;
    private String retCode;
    private String retMsg;
    private byte[] bytedata;
    private int responseCode = 200;

    public MtopResponse(String api, String v, String retCode, String retMsg, byte[] bytedata, int responseCode) {
        this.api = api;
        this.v = v;
        this.retCode = retCode;
        this.retMsg = retMsg;
        this.bytedata = bytedata;
        this.responseCode = responseCode;
    }

    public String getApi() { return api; }
    public String getV() { return v; }
    public String getRetCode() { return retCode; }
    public String getRetMsg() { return retMsg; }
    public byte[] getBytedata() { return bytedata; }

    public boolean isApiSuccess() { return SUCCESS.equals(retCode); }
    public boolean isIllegelSign() { return ILLEGAL_SIGN.equals(retCode); }
    /** HTTP 410-419: the gateway refused the call (flow control, blocked). */
    public boolean is41XResult() { return responseCode >= 410 && responseCode <= 419; }
    public boolean isNetworkError() { return NETWORK_ERROR.equals(retCode); }
    public boolean isNoNetwork() { return NO_NETWORK.equals(retCode); }
    public boolean isSessionInvalid() { return SESSION_EXPIRED.equals(retCode); }
}
