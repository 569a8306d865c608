/*
 * Key model whose constructor presets the key type to UNDEFINE_KEY.
 */
package com.dalviza.smartcloudlock.Model;

/**
 * 未定义密钥数据模型
 */
public class QualariaUndefineKey extends QualariaKey {
    public QualariaUndefineKey(){
        super();
        super.setKeyType(UNDEFINE_KEY);
    }
}
