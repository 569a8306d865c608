/*
 * Key preset to UNDEFINE_KEY, the same 0 that QualariaKey defaults to.
 */
package com.sellerix.digitallock.Model;

/**
 * 未定义钥匙
 */

public class QualariaUndefineKey extends QualariaKey {

    public QualariaUndefineKey() {
        super();
        setKeyType(QualariaKey.UNDEFINE_KEY);
    }
}
