package com.aliyun.alink.linksdk;

public final class R {
    public static final class raw {
        public static final int version = 2131492864;
    }
}
