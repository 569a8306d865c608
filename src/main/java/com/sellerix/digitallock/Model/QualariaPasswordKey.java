/*
 * Key whose constructor presets the type to PASSWORD_KEY; everything else is inherited.
 */
package com.sellerix.digitallock.Model;

/**
 * 密码钥匙
 */

public class QualariaPasswordKey extends QualariaKey {

    public QualariaPasswordKey() {
        super();
        setKeyType(QualariaKey.PASSWORD_KEY);
    }
}
