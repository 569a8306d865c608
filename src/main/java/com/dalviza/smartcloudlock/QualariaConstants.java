package com.dalviza.smartcloudlock;

//Ad server paths, app key and merchant account are managed here.
public abstract class QualariaConstants {
    /**
     * The login path sits on the same host as the ad path, so moving the server means changing
     * both constants together.
     */
    public static final String AD_PATH            = "http://203.0.113.10/index.php/api/ad/index";
    public static final String AD_TOKEN_PATH      = "http://203.0.113.10/index.php/api/user/login";
    public static final String APP_KEY            = "YOUR_APP_KEY";

    public static final String MERCHANT_ACCOUNT   = "Advertiser";
    public static final String MERCHANT_PASSWORD  = "YOUR_MERCHANT_PASSWORD";
}
