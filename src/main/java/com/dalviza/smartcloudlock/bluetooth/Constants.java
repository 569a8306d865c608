/*
 * Holds one integer request-code constant, named for enabling Bluetooth.
 */
package com.dalviza.smartcloudlock.bluetooth;

public class Constants {
    public static final int REQUEST_ENABLE_BLUETOOTH = 5607840;
}
