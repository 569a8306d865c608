/*
 * BleException subtype that always uses code 102 with a description from the caller.
 */
package com.qualaria.ynblelib.clj.exception;

public class OtherException extends BleException {
    public OtherException(String description) {
        super(102, description);
    }
}
