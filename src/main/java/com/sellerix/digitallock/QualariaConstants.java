package com.sellerix.digitallock;

public abstract class QualariaConstants {

    public static final String AD_TOKEN_PATH = "http://203.0.113.10/index.php/api/user/login";
    public static final String MERCHANT_ACCOUNT = "demo_merchant";
    public static final String MERCHANT_PASSWORD = "YOUR_MERCHANT_PASSWORD";
    public static final String AD_PATH = "http://203.0.113.10/index.php/api/ad/index";
    public static final String APP_KEY = "YOUR_APP_KEY";
}
