/*
 * Carries a failure's code and text as a plain Serializable value, not a Throwable, so it is
 * passed to callbacks such as onConnectFail rather than thrown.
 */
package com.qualaria.ynblelib.clj.exception;

import java.io.Serializable;

/**
 * A failed Bluetooth operation: a numeric code (100 time-out, 102 other) and a description.
 */
public abstract class BleException implements Serializable {

    private int code;
    private String description;

    /**
     * The class is abstract, so only subclasses create instances; code and description are set
     * once here and have no setters.
     */
    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "'}";
    }
}
