/*
 * Key model whose constructor presets the key type to RFIC_KEY.
 */
package com.dalviza.smartcloudlock.Model;

/**
 * RFIC密钥数据模型
 */
public class QualariaRficKEY extends QualariaKey {
    public QualariaRficKEY(){
        super();
        super.setKeyType(RFIC_KEY);
    }
}
