/*
 * Builds command frames for a lock and reads fields out of its replies. Each template starts 0x55
 * 0xAA, then two command bytes, then at byte 4 the count of payload bytes that begin at index 6.
 * Every getter except getBooting copies any arguments into that payload and passes the template to
 * addCRC, which returns a copy with a two-byte sum appended. checkSum recomputes the same sum on a
 * received frame, getCommandString maps its command bytes back to a constant name, and checkRET,
 * checkAuthorize and getSerialNumber read fields at fixed offsets. The templates are static and
 * mutable, so payload written by one call stays until the next call overwrites it.
 */
package com.sellerix.digitallock.bluetooth;

import android.util.Log;

import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import java.util.Arrays;

public class YNLock {

    public static final String CMD_CANCEL = "8203";
    public static final String CMD_START_DFU = "2701";
    public static final String CMD_FACTORY_RESET = "e301";
    public static final String CMD_CLEAR = "9301";
    public static final String CMD_REQUEST_AUTHORIZE = "1302";
    public static final String CMD_PARING_FIRST_TIME = "8101";
    public static final String CMD_PAIRING_REGULAR = "b401";
    public static final String CMD_BOOTING = "9201";
    public static final String CMD_UNLOCK = "8102";
    public static final String CMD_ENROLL_FINGERPRINT = "9202";
    public static final String CMD_DELETE_FINGERPRINT_BY_ONE_BY_INDEX = "4502";
    public static final String CMD_GET_USER_STATISTICS = "1203";
    public static final String CMD_SYNC_USER_INFO = "1303";
    public static final String CMD_SYNC_ALL_USER_INFO = "1403";
    public static final String CMD_GET_HISTORY_STATISTICS = "9c02";
    public static final String CMD_SYNC_HISTORY = "9d02";
    public static final String CMD_BATTERY = "8103";
    public static final String CMD_DISCONNECT = "7801";

    /**
     * Takes hex characters 4 to 7, which are bytes 2 and 3 when each byte becomes two characters,
     * and returns the matching constant's name; for example a frame starting 55 AA 81 02 gives
     * "8102" and so "CMD_UNLOCK".
     */
    public static String getCommandString(byte[] datas) {
        String raw = QualariaUtils.bytesToHexString(datas);
        String command = raw.substring(4, 8);
        // Stays null for any code the switch does not list, CMD_CLEAR included.
        String result = null;
        switch (command) {
            case CMD_BOOTING:
                result = "CMD_BOOTING";
                break;
            case CMD_CANCEL:
                result = "CMD_CANCEL";
                break;
            case CMD_START_DFU:
                result = "CMD_START_DFU";
                break;
            case CMD_FACTORY_RESET:
                result = "CMD_FACTORY_RESET";
                break;
            case CMD_REQUEST_AUTHORIZE:
                result = "CMD_REQUEST_AUTHORIZE";
                break;
            case CMD_PARING_FIRST_TIME:
                result = "CMD_PARING_FIRST_TIME";
                break;
            case CMD_PAIRING_REGULAR:
                result = "CMD_PAIRING_REGULAR";
                break;
            case CMD_BATTERY:
                result = "CMD_BATTERY";
                break;
            case CMD_ENROLL_FINGERPRINT:
                result = "CMD_ENROLL_FINGERPRINT";
                break;
            case CMD_DELETE_FINGERPRINT_BY_ONE_BY_INDEX:
                result = "CMD_DELETE_FINGERPRINT_BY_ONE_BY_INDEX";
                break;
            case CMD_GET_USER_STATISTICS:
                result = "CMD_GET_USER_STATISTICS";
                break;
            case CMD_SYNC_USER_INFO:
                result = "CMD_SYNC_USER_INFO";
                break;
            case CMD_SYNC_ALL_USER_INFO:
                result = "CMD_SYNC_ALL_USER_INFO";
                break;
            case CMD_GET_HISTORY_STATISTICS:
                result = "CMD_GET_HISTORY_STATISTICS";
                break;
            case CMD_SYNC_HISTORY:
                result = "CMD_SYNC_HISTORY";
                break;
            case CMD_UNLOCK:
                result = "CMD_UNLOCK";
                break;
            case CMD_DISCONNECT:
                result = "CMD_DISCONNECT";
                break;
        }
        return result;
    }

    /**
     * Writes into the shared booting template, so values from an earlier call stay in any bytes a
     * shorter argument does not cover. The checksum comes from QualariaUtils.getSum, not addCRC.
     */
    public static byte[] getBooting(byte[] eepromSum, byte[] section, byte[] serialNumber) {
        // Offsets are fixed in the 18-byte template: eepromSum from byte 6, section from byte 10,
        // serialNumber from byte 14; a serialNumber longer than four bytes runs past the end and
        // throws, and a longer eepromSum or section overwrites the next field.
        System.arraycopy(eepromSum, 0, booting, 6, eepromSum.length);
        System.arraycopy(section, 0, booting, 10, section.length);
        System.arraycopy(serialNumber, 0, booting, 14, serialNumber.length);
        byte[] addSum = QualariaUtils.getSum(booting);
        // Arrays.copyOf leaves the template as it is and adds two zero bytes, which the sum bytes
        // then fill from the end.
        byte[] data = Arrays.copyOf(booting, booting.length + 2);
        System.arraycopy(addSum, 0, data, data.length - addSum.length, addSum.length);
        return data;
    }

    public static byte[] getEnrollFingerprint() {
        return addCRC(enrollFingerprint);
    }

    public static byte[] getUnlock() {
        return addCRC(unlock);
    }

    public static byte[] getPairingFirstTime() {
        // Fills bytes 6 to 9, the last four of the ten-byte template, matching its length byte of
        // 0x04.
        System.arraycopy(passkey, 0, pairingFirstTime, pairingFirstTime.length - passkey.length, passkey.length);
        return addCRC(pairingFirstTime);
    }

    /**
     * Accepts only a 15-byte reply and returns its bytes 7 to 10, since copyOfRange excludes the
     * end index; any other length gives null.
     */
    public static byte[] getSerialNumber(byte[] pairingRegular) {
        if (pairingRegular.length != 15) {
            return null;
        }
        return Arrays.copyOfRange(pairingRegular, 7, 11);
    }

    public static byte[] getPairingRegular(byte[] passkey, byte[] serialNumber) {
        // Both lengths must be exactly four; the non-short-circuit | evaluates both checks, and a
        // wrong length logs and returns an empty array rather than null.
        if (passkey.length != 4 | serialNumber.length != 4) {
            Log.e(TAG, "passkey or serial length is not right");
            return new byte[]{};
        }
        // In the 14-byte template the passkey lands at 14 - 4 - 4 = 6 to 9 and the serial at 10 to
        // 13, filling the eight payload bytes that 0x08 at byte 4 announces.
        System.arraycopy(passkey, 0, pairingRegular, pairingRegular.length - passkey.length - serialNumber.length, passkey.length);
        System.arraycopy(serialNumber, 0, pairingRegular, pairingRegular.length - serialNumber.length, serialNumber.length);
        return addCRC(pairingRegular);
    }

    public static byte[] getBattery() {
        return addCRC(battery);
    }

    public static byte[] getDeleteFingerprintByOneByIndex(int index) {
        // Splits the index low byte first into bytes 6 and 7, so 300 = 0x012C is written as 2C 01;
        // bits above 16 are dropped, so 65536 goes out as 00 00.
        byte low = (byte) (index & 0xFF);
        byte high = (byte) ((index >> 8) & 0xFF);
        byte[] indexBytes = new byte[]{low, high};
        System.arraycopy(indexBytes, 0, deleteFingerprintByOneByIndex, deleteFingerprintByOneByIndex.length - indexBytes.length, indexBytes.length);
        return addCRC(deleteFingerprintByOneByIndex);
    }

    public static byte[] getUserStatistics() {
        return addCRC(userStatistics);
    }

    public static byte[] getSyncUserInfo() {
        return addCRC(syncUserInfo);
    }

    public static byte[] getSyncAllUserInfo() {
        return addCRC(syncAllUserInfo);
    }

    public static byte[] getGetHistoryStatistics() {
        return addCRC(getHistoryStatistics);
    }

    public static byte[] getSyncHistory() {
        return addCRC(syncHistory);
    }

    public static byte[] getClear() {
        return addCRC(clear);
    }

    public static byte[] getFactoryReset() {
        return addCRC(factoryReset);
    }

    public static byte[] getRequestAuthorize() {
        return addCRC(requestAuthorize);
    }

    public static byte[] getStartDFU() {
        return addCRC(startDFU);
    }

    public static byte[] getCancel() {
        return addCRC(cancel);
    }

    // Appends the 16-bit byte sum, low byte first
    private static byte[] addCRC(byte[] datas) {
        // Masking with 0xFF makes 0xAA add as 170, not -86, and any total over 0xFFFF loses its
        // upper bits. For the unlock template 55 AA 81 02 00 00 the total is 0x182, so the frame
        // gains 82 01.
        int total = 0;
        for (int i = 0; i < datas.length; i++) {
            total = total + (datas[i] & 0xFF);
        }
        byte low = (byte) (total & 0xFF);
        byte high = (byte) ((total >> 8) & 0xFF);

        byte[] crc = new byte[]{low, high};
        // copyOf returns a new array, so the shared template never carries a checksum into a later
        // call.
        byte[] result = Arrays.copyOf(datas, datas.length + crc.length);
        System.arraycopy(crc, 0, result, result.length - crc.length, crc.length);
        return result;
    }

    public static final String[] DEVICE_NAME = new String[]{"H2003A", "TL104A"};

    public static final String UUID_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";

    public static final String UUID_CHARACTERISTIC_WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

    public static final String UUID_CHARACTERISTIC_NOTIFY = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * Standard Client Characteristic Configuration descriptor UUID, the descriptor through which a
     * characteristic's notifications are switched on.
     */
    public static final String UUID_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Only getPairingFirstTime reads it; final fixes the reference, not the bytes.
     */
    private static final byte[] passkey = new byte[]{0x00, 0x00, 0x00, 0x00};

    /**
     * Templates without payload are six bytes with 0 at byte 4; no template stores its checksum,
     * only the copies that are returned.
     */
    private static byte[] clear = new byte[]{0x55, (byte) 0xAA, (byte) 0x93, 0x01, 0x00, 0x00};
    private static byte[] factoryReset = new byte[]{0x55, (byte) 0xAA, (byte) 0xE3, 0x01, 0x00, 0x00};
    private static byte[] requestAuthorize = new byte[]{0x55, (byte) 0xAA, 0x13, 0x02, 0x00, 0x00};
    private static byte[] pairingFirstTime = new byte[]{0x55, (byte) 0xAA, (byte) 0x81, 0x01, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static byte[] booting = new byte[]{0x55, (byte) 0xAA, (byte) 0x92, 0x01, 0x0C, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static byte[] pairingRegular = new byte[]{0x55, (byte) 0xAA, (byte) 0xB4, 0x01, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static byte[] unlock = new byte[]{0x55, (byte) 0xAA, (byte) 0x81, 0x02, 0x00, 0x00};
    private static byte[] enrollFingerprint = new byte[]{0x55, (byte) 0xAA, (byte) 0x92, 0x02, 0x00, 0x00};
    private static byte[] deleteFingerprintByOneByIndex = new byte[]{0x55, (byte) 0xAA, 0x45, 0x02, 0x02, 0x00, 0x00, 0x00};
    private static byte[] userStatistics = new byte[]{0x55, (byte) 0xAA, (byte) 0x12, 0x03, 0x00, 0x00};
    private static byte[] syncUserInfo = new byte[]{0x55, (byte) 0xAA, 0x13, 0x03, 0x00, 0x00};
    private static byte[] syncAllUserInfo = new byte[]{0x55, (byte) 0xAA, 0x14, 0x03, 0x00, 0x00};
    private static byte[] getHistoryStatistics = new byte[]{0x55, (byte) 0xAA, (byte) 0x9C, 0x02, 0x00, 0x00};
    private static byte[] syncHistory = new byte[]{0x55, (byte) 0xAA, (byte) 0x9D, 0x02, 0x00, 0x00};

    private static byte[] battery = new byte[]{0x55, (byte) 0xAA, (byte) 0x81, 0x03, 0x00, 0x00};

    private static byte[] startDFU = new byte[]{0x55, (byte) 0xAA, 0x27, 0x01, 0x00, 0x00};
    private static byte[] cancel = new byte[]{0x55, (byte) 0xAA, (byte) 0x82, 0x03, 0x00, 0x00};

    /**
     * Log tag used when getPairingRegular rejects its arguments.
     */
    private static String TAG = YNLock.class.getSimpleName();

    public static boolean checkRET(byte[] datas) {
        // Reads hex characters 12 and 13, byte 6 of the frame, and treats 01 in either letter case
        // as success.
        return QualariaUtils.bytesToHexString(datas).substring(12, 14).equalsIgnoreCase("01");
    }

    public static boolean checkAuthorize(byte[] datas) {
        boolean result = false;
        // Frames of any length other than 15 bytes return false.
        if (datas.length == 15) {
            String authorize;
            try {
                // Hex characters 24 and 25 are byte 12; if the hex helper returns null, the
                // NullPointerException is caught and the empty string makes the check fail.
                authorize = QualariaUtils.bytesToHexString(datas).substring(24, 26);
            } catch (NullPointerException e) {
                authorize = "";
            }
            if (authorize.equalsIgnoreCase("03")) {
                result = true;
            }
        }
        return result;
    }

    public static boolean checkSum(byte[] originData) {
        int total = 0;
        // Sums every byte but the last two, as addCRC does, then compares low and high with the
        // trailing pair; a frame shorter than two bytes throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < originData.length - 2; i++) {
            total += originData[i] & 0xFF;
        }
        byte low = (byte) (total & 0xFF);
        byte high = (byte) ((total >> 8) & 0xFF);
        return ((low == originData[originData.length - 2]) && (high == originData[originData.length - 1]));
    }
}
