package com.aliyun.alink.ut;

/**
 * The main resource class
 *
 */
public final class R {

}
