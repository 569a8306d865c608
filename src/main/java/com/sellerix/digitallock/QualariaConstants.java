package com.sellerix.digitallock;

public abstract class QualariaConstants {

    /**
     * The ad host is read from the setting "qualaria.ad.host", over HTTPS unless the setting names
     * another scheme; the ad account from "qualaria.ad.account" and "qualaria.ad.password".
     */
    public static final String AD_HOST = System.getProperty("qualaria.ad.host", "https://203.0.113.10");
    /**
     * Built once at class load, so setting qualaria.ad.host later changes neither this nor
     * AD_PATH.
     */
    public static final String AD_TOKEN_PATH = AD_HOST + "/index.php/api/user/login";
    public static final String AD_ACCOUNT = System.getProperty("qualaria.ad.account", "Advertiser");
    public static final String AD_PASSWORD = System.getProperty("qualaria.ad.password", "PASSWORD_PLACEHOLDER");
    /**
     * Unlike the ad values, these are fixed and not read from system properties.
     */
    public static final String MERCHANT_ACCOUNT = "demo_merchant";
    public static final String MERCHANT_PASSWORD = "YOUR_MERCHANT_PASSWORD";
    public static final String AD_PATH = AD_HOST + "/index.php/api/ad/index";
    public static final String APP_KEY = "YOUR_APP_KEY";
}
