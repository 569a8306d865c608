/*
 * Key model whose constructor presets the key type to PASSWORD_KEY.
 */
package com.dalviza.smartcloudlock.Model;

/**
 * 密码密钥数据模型
 */
public class QualariaPasswordKey extends QualariaKey {
    public QualariaPasswordKey (){
        super();
        super.setKeyType(PASSWORD_KEY);
    }
}
