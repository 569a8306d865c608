/*
 * BleException subtype with fixed code 100 and a fixed message; it is not
 * java.util.concurrent.TimeoutException.
 */
package com.qualaria.ynblelib.clj.exception;

public class TimeoutException extends BleException {
    public TimeoutException() {
        super(100, "Timeout Exception Occurred!");
    }
}
