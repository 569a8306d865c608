/*
 * One-byte history record kinds held in four key-kind groups (unlock, freeze, add, delete) plus
 * two alarms, with steps of 10 between the groups.
 */
package com.qualaria.ynblelib.qualaria;

public class YnBleHistoryType {

    /**
     * The only constant at zero, and it is not part of any key-kind group.
     */
    public static final byte FINISH = 0x00;

    /**
     * Unlock values equal the same-named YnBleKeyType values (fingerprint 1 to bluetooth 6, face
     * 8, temp password 9); 0x07, the YnBleKeyType value for APP, is skipped.
     */
    public static final byte FINGERPRINT_UNLOCK = 0x01;
    public static final byte PASSWORD_UNLOCK  = 0x02;
    public static final byte RFIC_UNLOCK  = 0x03;
    public static final byte KEY_UNLOCK = 0x04;
    public static final byte REMOTE_UNLOCK = 0x05;
    public static final byte BLUETOOTH_UNLOCK = 0x06;
    public static final byte FACE_UNLOCK = 0x08;
    public static final byte TEMP_PASSWORD_UNLOCK = 0x09;

    /**
     * For fingerprint through bluetooth, freeze equals unlock plus 10, e.g. 0x01 + 10 = 0x0b; face
     * goes from 0x08 to 0x11, a step of 9.
     */
    public static final byte FINGERPRINT_FREEZE = 0x0b;
    public static final byte PASSWORD_FREEZE = 0x0c;
    public static final byte RFIC_FREEZE = 0x0d;
    public static final byte KEY_FREEZE = 0x0e;
    public static final byte REMOTE_FREEZE = 0x0f;
    public static final byte BLUETOOTH_FREEZE = 0x10;
    public static final byte FACE_FREEZE = 0x11;

    /**
     * Each add code is its freeze code plus 10, e.g. 0x0b to 0x15 and 0x11 to 0x1b.
     */
    public static final byte FINGERPRINT_ADD = 0x15;
    public static final byte PASSWORD_ADD = 0x16;
    public static final byte RFIC_ADD = 0x17;
    public static final byte KEY_ADD = 0x18;
    public static final byte REMOTE_ADD = 0x19;
    public static final byte BLUETOOTH_ADD = 0x1a;
    public static final byte FACE_ADD = 0x1b;

    /**
     * Each delete code is its add code plus 10, e.g. 0x15 to 0x1f and 0x1b to 0x25.
     */
    public static final byte FINGERPRINT_DELETE = 0x1f;
    public static final byte PASSWORD_DELETE = 0x20;
    public static final byte RFIC_DELETE = 0x21;
    public static final byte KEY_DELETE = 0x22;
    public static final byte REMOTE_DELETE = 0x23;
    public static final byte BLUETOOTH_DELETE = 0x24;
    public static final byte FACE_DELETE = 0x25;
    /**
     * The alarms sit apart from the key-kind groups at 0x33 and 0x34.
     */
    public static final byte ANTITHEFT_ALARM = 0x33;
    public static final byte ELECTRON_SECURITY_ALARM = 0x34;
}
