/*
 * Holds one shared integer constant, named as a Bluetooth-enable request code.
 */
package com.sellerix.digitallock.bluetooth;

public class Constants {
    public static final int REQUEST_ENABLE_BLUETOOTH = 5607840;
}
