/*
 * Key whose constructor presets the type to RFIC_KEY; everything else is inherited.
 */
package com.sellerix.digitallock.Model;

/**
 * 卡钥匙
 */

public class QualariaRficKEY extends QualariaKey {

    public QualariaRficKEY() {
        super();
        setKeyType(QualariaKey.RFIC_KEY);
    }
}
