/*
 * Int key-kind codes from 0 to 9 with no gaps and 0 as UNDEFINE. Values 1 to 6, 8 and 9 equal the
 * same-named unlock codes in YnBleHistoryType.
 */
package com.qualaria.ynblelib.qualaria;

public class YnBleKeyType {
    public static final int UNDEFINE = 0;
    public static final int FINGERPRINT = 1;
    public static final int PASSWORD = 2;
    public static final int RFIC = 3;
    public static final int KEY = 4;
    public static final int REMOTE = 5;
    public static final int BLUETOOTH = 6;
    public static final int APP = 7;
    public static final int FACE = 8;
    public static final int TEMP_PASSWORD = 9;
}
