package com.qualaria.ynblelib.clj.utils;

/**
 * Hex text of byte arrays, lower-case, and back.
 */
public class HexUtil {

    private static final char[] DIGITS_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};

    /** "0a1b2c": two lower-case digits a byte, nothing between them. */
    public static String encodeHexStr(byte[] data) {
        return formatHexString(data, false);
    }

    public static String formatHexString(byte[] data) {
        return formatHexString(data, false);
    }

    /** With addSpace the bytes are separated by one space ("0a 1b 2c"). */
    public static String formatHexString(byte[] data, boolean addSpace) {
        // Null or empty input gives null, not an empty string.
        if (data == null || data.length < 1) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (addSpace && sb.length() > 0) {
                sb.append(' ');
            }
            // The mask after the shift is needed because b is signed: for 0xAB, b >> 4 is -6, and
            // & 0x0f makes it 0xA.
            sb.append(DIGITS_LOWER[(b >> 4) & 0x0f]).append(DIGITS_LOWER[b & 0x0f]);
        }
        return sb.toString();
    }

    /** Reads two hex digits a byte, either case, spaces ignored; null for null or empty text. */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        // Spaces are removed first so the spaced output of formatHexString reads back to the same
        // bytes.
        String hex = hexString.replace(" ", "").trim();
        if (hex.isEmpty()) {
            return null;
        }
        // An odd digit count drops the last digit: "abc" gives the single byte 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
                    | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }
}
