/*
 * Builds command packets for a Bluetooth lock and checks the packets it sends back. Each getter
 * takes one of the static templates below, writes any parameters into it at fixed offsets, and
 * passes it to addCRC, which returns a copy with a two-byte little-endian sum appended; getBooting
 * appends the result of QualariaUtils.getSum instead. Incoming data is checked with checkSum,
 * checkRET and checkAuthorize, getSerialNumber extracts four bytes from a reply, and
 * getCommandString names a packet by its bytes 2 and 3. The templates are shared static arrays, so
 * parameters written by one call stay in them until a later call overwrites them.
 */
package com.dalviza.smartcloudlock.bluetooth;

import android.util.Log;

import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import java.util.Arrays;

public class YNLock {
    public static final String[] DEVICE_NAME = {"H2003A", "TL104A"};

    /**
     * Each code is the hex text of bytes 2 and 3 of a packet, as getCommandString reads it; for
     * example the unlock template starts 55 AA 81 02, giving "8102", which is CMD_UNLOCK.
     */
    public static final String CMD_CANCEL = "8203";
    public static final String CMD_PARING_FIRST_TIME = "8101";
    public static final String CMD_DISCONNECT = "7801";
    public static final String CMD_UNLOCK = "8102";
    public static final String CMD_BATTERY = "8103";
    public static final String CMD_ENROLL_FINGERPRINT = "9202";//新建指纹
    public static final String CMD_SYNC_USER_INFO = "1303";// 同步指纹个数 指纹密码个数
    public static final String CMD_SYNC_ALL_USER_INFO = "1403";//同步用户列表
    public static final String CMD_PAIRING_REGULAR = "b401";//通知锁端配置包含绑定seral number
    public static final String CMD_DELETE_FINGERPRINT_BY_ONE_BY_INDEX = "4502";
    public static final String CMD_SYNC_HISTORY = "9d02";
    public static final String CMD_CLEAR = "9301";//清除锁端参数
    public static final String CMD_FACTORY_RESET = "e301";//恢复出厂设置
    public static final String CMD_BOOTING = "9201";
    public static final String CMD_GET_USER_STATISTICS = "1203";//请求用户列表
    public static final String CMD_GET_HISTORY_STATISTICS = "9c02";//请求获取锁上历史记录个数
    public static final String CMD_REQUEST_AUTHORIZE = "1302";// 请求权限并修改秘钥
    public static final String CMD_START_DFU = "2701";//开始DFU
    public static final String UUID_CHARACTERISTIC_NOTIFY = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID_CHARACTERISTIC_WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * The standard Bluetooth client characteristic configuration descriptor, the one that switches
     * notifications on a characteristic on or off.
     */
    public static final String UUID_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    private static String TAG = YNLock.class.getSimpleName();

    /**
     * Written into the last four bytes of pairingFirstTime each time getPairingFirstTime runs.
     */
    private static final byte[] passkey = {0x00, 0x00, 0x00, 0x00};

    /**
     * Packet templates without their checksum; the getters never return these arrays themselves,
     * only longer copies from addCRC or getBooting. The templates used by getBooting,
     * getPairingFirstTime, getPairingRegular and getDeleteFingerprintByOneByIndex also receive
     * parameters in place.
     */
    private static byte[] clear = {0x55, (byte) 0xAA, (byte) 0x93, 0x01, 0x00, 0x00};
    private static byte[] factoryReset = {0x55, (byte) 0xAA, (byte) 0xE3, 0x01, 0x00, 0x00};
    private static byte[] requestAuthorize = {0x55, (byte) 0xAA, 0x13, 0x02, 0x00, 0x00};
    private static byte[] pairingFirstTime = {0x55, (byte) 0xAA, (byte) 0x81, 0x01, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Eighteen bytes: getBooting writes its arguments at offsets 6, 10 and 14, leaving four bytes
     * for each.
     */
    private static byte[] booting = {0x55, (byte) 0xAA, (byte) 0x92, 0x01, 0x0C, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Fourteen bytes: the personal key goes at offsets 6 to 9 and the serial number at 10 to 13.
     */
    private static byte[] pairingRegular = {0x55, (byte) 0xAA, (byte) 0xB4, 0x01, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static byte[] unlock = {0x55, (byte) 0xAA, (byte) 0x81, 0x02, 0x00, 0x00};
    private static byte[] enrollFingerprint = {0x55, (byte) 0xAA, (byte) 0x92, 0x02, 0x00, 0x00};
    /**
     * Eight bytes: the two-byte index goes at offsets 6 and 7.
     */
    private static byte[] deleteFingerprintByOneByIndex = {0x55, (byte) 0xAA, 0x45, 0x02, 0x02, 0x00, 0x00, 0x00};
    private static byte[] userStatistics = {0x55, (byte) 0xAA, 0x12, 0x03, 0x00, 0x00};
    private static byte[] syncUserInfo = {0x55, (byte) 0xAA, 0x13, 0x03, 0x00, 0x00};
    private static byte[] syncAllUserInfo = {0x55, (byte) 0xAA, 0x14, 0x03, 0x00, 0x00};
    private static byte[] getHistoryStatistics = {0x55, (byte) 0xAA, (byte) 0x9C, 0x02, 0x00, 0x00};
    private static byte[] syncHistory = {0x55, (byte) 0xAA, (byte) 0x9D, 0x02, 0x00, 0x00};
    private static byte[] battery = {0x55, (byte) 0xAA, (byte) 0x81, 0x03, 0x00, 0x00};
    private static byte[] startDFU = {0x55, (byte) 0xAA, 0x27, 0x01, 0x00, 0x00};
    private static byte[] cancel = {0x55, (byte) 0xAA, (byte) 0x82, 0x03, 0x00, 0x00};

    /**
     * Converts the packet to hex and takes characters 4 to 7, the text of bytes 2 and 3, then maps
     * that code to the constant's name. A code with no case returns null, and a packet shorter
     * than four bytes makes substring throw.
     */
    public static String getCommandString(byte[] datas) {
        String cmdString = null;
        String cmd = QualariaUtils.bytesToHexString(datas).substring(4, 8);
        switch (cmd) {
            case CMD_CANCEL:
                cmdString = "CMD_CANCEL";
                break;
            case CMD_PARING_FIRST_TIME:
                cmdString = "CMD_PARING_FIRST_TIME";
                break;
            case CMD_DISCONNECT:
                cmdString = "CMD_DISCONNECT";
                break;
            case CMD_UNLOCK:
                cmdString = "CMD_UNLOCK";
                break;
            case CMD_BATTERY:
                cmdString = "CMD_BATTERY";
                break;
            case CMD_ENROLL_FINGERPRINT:
                cmdString = "CMD_ENROLL_FINGERPRINT";
                break;
            case CMD_SYNC_USER_INFO:
                cmdString = "CMD_SYNC_USER_INFO";
                break;
            case CMD_SYNC_ALL_USER_INFO:
                cmdString = "CMD_SYNC_ALL_USER_INFO";
                break;
            case CMD_PAIRING_REGULAR:
                cmdString = "CMD_PAIRING_REGULAR";
                break;
            case CMD_DELETE_FINGERPRINT_BY_ONE_BY_INDEX:
                cmdString = "CMD_DELETE_FINGERPRINT_BY_ONE_BY_INDEX";
                break;
            case CMD_SYNC_HISTORY:
                cmdString = "CMD_SYNC_HISTORY";
                break;
            case CMD_FACTORY_RESET:
                cmdString = "CMD_FACTORY_RESET";
                break;
            case CMD_BOOTING:
                cmdString = "CMD_BOOTING";
                break;
            case CMD_GET_USER_STATISTICS:
                cmdString = "CMD_GET_USER_STATISTICS";
                break;
            case CMD_GET_HISTORY_STATISTICS:
                cmdString = "CMD_GET_HISTORY_STATISTICS";
                break;
            case CMD_REQUEST_AUTHORIZE:
                cmdString = "CMD_REQUEST_AUTHORIZE";
                break;
            case CMD_START_DFU:
                cmdString = "CMD_START_DFU";
                break;

        }
        return cmdString;
    }

    /**
     * Each argument has room for four bytes before the next write covers it; a soundSetting longer
     * than four bytes runs past the eighteen-byte array and arraycopy throws. Because the template
     * is written in place, it keeps these values after the call.
     */
    public static byte[] getBooting(byte[] accessPersonalKey, byte[] autoLockTime, byte[] soundSetting) {
        System.arraycopy(accessPersonalKey, 0, booting, 6, accessPersonalKey.length);
        System.arraycopy(autoLockTime, 0, booting, 10, autoLockTime.length);
        System.arraycopy(soundSetting, 0, booting, 14, soundSetting.length);

        // The checksum is computed through QualariaUtils.getSum and not addCRC, but it is still
        // appended as the last two bytes of a copy that is two bytes longer.
        byte[] sum = QualariaUtils.getSum(booting);
        byte[] datas = Arrays.copyOf(booting, booting.length + 2);
        System.arraycopy(sum, 0, datas, datas.length - sum.length, sum.length);

        return datas;
    }

    public static byte[] getEnrollFingerprint() {
        return addCRC(enrollFingerprint);
    }

    public static byte[] getUnlock() {
        return addCRC(unlock);
    }

    public static byte[] getPairingFirstTime() {
        // The passkey fills bytes 6 to 9 of the ten-byte template, and addCRC then returns a
        // twelve-byte packet.
        System.arraycopy(passkey, 0, pairingFirstTime, pairingFirstTime.length - passkey.length, passkey.length);
        return addCRC(pairingFirstTime);
    }

    /**
     * Only a 15-byte reply is accepted; bytes 7 to 10 are returned as the four-byte serial number,
     * and any other length gives null.
     */
    public static byte[] getSerialNumber(byte[] firmwareVersion) {
        if (firmwareVersion.length != 15)
            return null;

        return Arrays.copyOfRange(firmwareVersion, 7, 11);
    }

    public static byte[] getPairingRegular(byte[] personalKey, byte[] serialNumber) {
        // The non-short-circuit | evaluates both lengths; if either is not 4 the result is an
        // empty array, not null, so callers must check the length.
        if (personalKey.length != 4 | serialNumber.length != 4) {
            Log.e(TAG, "passkey or serial length is not right");
            return new byte[]{};
        } else {
            // The key lands eight bytes from the end, at offset 6, and the serial number in the
            // last four, at offset 10, so the packet after addCRC is sixteen bytes.
            System.arraycopy(personalKey, 0, pairingRegular, pairingRegular.length - personalKey.length - serialNumber.length, personalKey.length);
            System.arraycopy(serialNumber, 0, pairingRegular, pairingRegular.length - serialNumber.length, serialNumber.length);
            return addCRC(pairingRegular);
        }
    }

    public static byte[] getBattery() {
        return addCRC(battery);
    }

    public static byte[] getDeleteFingerprintByOneByIndex(int index) {
        // Splits the index into two bytes, low byte first, keeping only the low 16 bits. Example:
        // index 300 is 0x012C, giving 0x2C then 0x01.
        byte fingerIndexL = (byte) (index & 0xff);
        byte fingerIndexH = (byte) (index >> 8 & 0xff);
        byte[] fingerIndex = new byte[]{fingerIndexL, fingerIndexH};

        // Fills the last two bytes, offsets 6 and 7, of the eight-byte template.
        System.arraycopy(fingerIndex, 0, deleteFingerprintByOneByIndex, deleteFingerprintByOneByIndex.length - fingerIndex.length, fingerIndex.length);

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

    /**
     * Sums every byte as an unsigned value from 0 to 255 and appends the low 16 bits of the total,
     * low byte first, to a copy of the input, leaving the input unchanged. Example: unlock is 55
     * AA 81 02 00 00, summing 85+170+129+2 = 386 = 0x0182, so 82 01 is appended. Totals above
     * 65535 lose their higher bits.
     */
    private static byte[] addCRC(byte[] datas) {
        int sum = 0;//2个字节
        for (int i = 0; i < datas.length; i++) {
            sum += datas[i] & 0xff;
        }

        byte sumL = (byte) (sum & 0xff);
        byte sumH = (byte) (sum >> 8 & 0xff);
        byte[] crc = new byte[]{sumL, sumH};

        byte[] datas_crc = Arrays.copyOf(datas, datas.length + crc.length);
        System.arraycopy(crc, 0, datas_crc, datas_crc.length - crc.length, crc.length);

        return datas_crc;
    }

    /**
     * Accepts only a 15-byte packet and reads byte 12, hex characters 24 and 25; the result is
     * true only when that byte is 0x03. Any other length gives false, and a NullPointerException
     * raised inside the try also gives false.
     */
    public static boolean checkAuthorize(byte[] ble) {
        boolean hasAuthorize = false;
        if (ble.length == 15) {
            try {
                String type = QualariaUtils.bytesToHexString(ble).substring(6 * 4, 6 * 4 + 2);
                hasAuthorize = type.equalsIgnoreCase("03");
            } catch (NullPointerException e) {
                hasAuthorize = false;
            }

        }

        return hasAuthorize;
    }

    /**
     * True when byte 6, hex characters 12 and 13, is 0x01. There is no length check, so a packet
     * shorter than seven bytes makes substring throw.
     */
    public static boolean checkRET(byte[] ret) {
        return QualariaUtils.bytesToHexString(ret).substring(6 * 2, 6 * 2 + 2).equalsIgnoreCase("01");
    }

    /**
     * Recomputes the addCRC sum over every byte except the last two and compares it, low byte then
     * high, with those two; 55 AA 81 02 00 00 82 01 passes. A packet under two bytes gives a
     * negative index and the access throws.
     */
    public static boolean checkSum(byte[] ble) {
        int sum = 0;
        for (int i = 0; i < ble.length - 2; i++) {
            sum += ble[i] & 0xff;
        }

        byte sumL = (byte) (sum & 0xff);
        byte sumH = (byte) (sum >> 8 & 0xff);
        return sumL == ble[ble.length - 2] && sumH == ble[ble.length - 1];
    }
}
