/*
 * Serializable record describing one lock key by index, display name, property and type code. The
 * type and property constants give the numbers these int fields are meant to carry. Subclasses
 * only preset keyType in their constructors and add no state.
 */
package com.dalviza.smartcloudlock.Model;

import java.io.Serializable;

/**
 * 密钥类
 */
public class QualariaKey implements Serializable {
    private int keyIndex;
    /**
     * Starts empty rather than null, although setKeyName stores whatever it is given, null
     * included.
     */
    private String keyName = "";
    private int keyProperty;
    private int keyType;

    /**
     * Type codes; NotificationService labels the same numbers 0 to 6 in its unlock-way and
     * added-key texts.
     */
    public static final int UNDEFINE_KEY = 0;
    public static final int FINGERPRINT_KEY = 1;
    public static final int PASSWORD_KEY = 2;
    public static final int RFIC_KEY = 3;
    public static final int PHYSICS_KEY = 4;
    public static final int REMOTE_KEY = 5;
    public static final int BLUETOOTH_KEY = 6;
    public static final int FACE_KEY = 7;

    /**
     * Intended values for keyProperty; setKeyProperty accepts any int.
     */
    public static final int NON_MANAGER_PROPERTY = 0;
    public static final int MANAGER_PROPERTY = 1;


    public void setKeyType(int type){
        this.keyType = type;
    }

    public int getKeyType(){
        return this.keyType;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public int getKeyProperty() {
        return keyProperty;
    }

    public void setKeyProperty(int keyProperty) {
        this.keyProperty = keyProperty;
    }
}
