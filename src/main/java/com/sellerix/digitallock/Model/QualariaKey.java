/*
 * Serializable data holder for one lock key: a type code, an index, a name and a property flag,
 * each with a plain getter and setter. Subclasses fix the type in their constructors, and
 * Serializable lets instances go into Bundle or Intent extras.
 */
package com.sellerix.digitallock.Model;

import java.io.Serializable;

/**
 * 钥匙基类
 */


public class QualariaKey implements Serializable {

    /**
     * Type codes 0 to 7; a key whose type is never set reads as UNDEFINE_KEY, since keyType
     * defaults to 0.
     */
    public final static int UNDEFINE_KEY = 0;
    public final static int FINGERPRINT_KEY = 1;
    public final static int PASSWORD_KEY = 2;
    public final static int RFIC_KEY = 3;
    public final static int PHYSICS_KEY = 4;
    public final static int REMOTE_KEY = 5;
    public final static int BLUETOOTH_KEY = 6;
    public final static int FACE_KEY = 7;

    /**
     * Values for keyProperty, though the setter itself accepts any int.
     */
    public final static int NON_MANAGER_PROPERTY = 0;
    public final static int MANAGER_PROPERTY = 1;

    private int keyType;
    private int keyIndex;
    private String keyName = "";
    private int keyProperty;

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public int getKeyType() {
        return keyType;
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
