package com.dalviza.smartcloudlock;

//Ad server paths, app key and merchant account are managed here.
public abstract class QualariaConstants {
    /**
     * The login path sits on the same host as the ad path; the host is read from the system
     * property "qualaria.ad.host" (runs and tests point it at a local server), over HTTPS unless
     * the setting names another scheme. The ad account is read from the settings
     * "qualaria.ad.account" and "qualaria.ad.password".
     */
    public static final String AD_HOST            = System.getProperty("qualaria.ad.host", "https://203.0.113.10");
    public static final String AD_PATH            = AD_HOST + "/index.php/api/ad/index";
    public static final String AD_TOKEN_PATH      = AD_HOST + "/index.php/api/user/login";
    public static final String AD_ACCOUNT         = System.getProperty("qualaria.ad.account", "Advertiser");
    public static final String AD_PASSWORD        = System.getProperty("qualaria.ad.password", "YOUR_AD_PASSWORD");
    public static final String APP_KEY            = "YOUR_APP_KEY";

    public static final String MERCHANT_ACCOUNT   = "Advertiser";
    public static final String MERCHANT_PASSWORD  = "YOUR_MERCHANT_PASSWORD";
}
