/*
 * Holds eighteen device capability flags and converts them to and from a four-byte bitmap. The
 * byte[] constructor decodes the flags from bytes 0 to 3, toCapabilityBitMap packs them back into
 * the same bit positions, and the getters and setters read or change single flags in between. Bits
 * the code does not map are dropped on decode and written as zero on encode, so a decode then
 * encode keeps only the mapped bits.
 */
package com.qualaria.ynblelib.qualaria;

import java.io.Serializable;

public class YnBleCapability implements Serializable {

    /**
     * Fingerprint through face are byte 0 bits 0 to 6, in declaration order.
     */
    private boolean fingerprintCapability;
    private boolean passwordCapability;
    private boolean rficCapability;
    private boolean remoteCapability;
    private boolean keyCapability;
    private boolean bluetoothCapability;
    private boolean faceCapability;
    /**
     * Screen through tempPassword are byte 1 bits 0 to 7, in declaration order.
     */
    private boolean screenCapability;
    private boolean rtcCapability;
    private boolean batteryCheckCapability;
    private boolean slidingClosureCapability;
    private boolean passagewayCapability;
    private boolean antiThiefCapability;
    private boolean humanDetectCapability;
    private boolean tempPasswordCapability;
    /**
     * Byte 2 bit 0.
     */
    private boolean keyDetectCapability;
    /**
     * Byte 3 bit 6.
     */
    private boolean englishCapability;
    /**
     * Byte 3 bit 7.
     */
    private boolean chineseCapability;

    /**
     * Leaves every flag false, so toCapabilityBitMap returns four zero bytes until setters change
     * flags.
     */
    public YnBleCapability() {
    }

    /**
     * Needs at least four bytes, else ArrayIndexOutOfBoundsException, and a null array throws
     * NullPointerException; bytes past index 3 are ignored. Each test shifts right and then masks
     * with 0x01, so the sign of a negative byte does not change the result: for byte 0 =
     * (byte)0xC1, bit 0 sets fingerprint true, bit 6 sets face true, and bit 7 is not read.
     */
    public YnBleCapability(byte[] capabilityBitMap) {
        fingerprintCapability = ((capabilityBitMap[0] & 0x01) == 1);
        passwordCapability = (((capabilityBitMap[0] >> 1) & 0x01) == 1);
        rficCapability = (((capabilityBitMap[0] >> 2) & 0x01) == 1);
        remoteCapability = (((capabilityBitMap[0] >> 3) & 0x01) == 1);
        keyCapability = (((capabilityBitMap[0] >> 4) & 0x01) == 1);
        bluetoothCapability = (((capabilityBitMap[0] >> 5) & 0x01) == 1);
        faceCapability = (((capabilityBitMap[0] >> 6) & 0x01) == 1);
        // Byte 1 uses all eight bits; (byte)0x80 >> 7 sign-extends to -1, but & 0x01 still yields
        // 1, so tempPassword reads true.
        screenCapability = ((capabilityBitMap[1] & 0x01) == 1);
        rtcCapability = (((capabilityBitMap[1] >> 1) & 0x01) == 1);
        batteryCheckCapability = (((capabilityBitMap[1] >> 2) & 0x01) == 1);
        slidingClosureCapability = (((capabilityBitMap[1] >> 3) & 0x01) == 1);
        passagewayCapability = (((capabilityBitMap[1] >> 4) & 0x01) == 1);
        antiThiefCapability = (((capabilityBitMap[1] >> 5) & 0x01) == 1);
        humanDetectCapability = (((capabilityBitMap[1] >> 6) & 0x01) == 1);
        tempPasswordCapability = (((capabilityBitMap[1] >> 7) & 0x01) == 1);
        // Byte 2 gives one flag from bit 0, and byte 3 gives two from bits 6 and 7; bits 0 to 5 of
        // byte 3 and bits 1 to 7 of byte 2 are not read.
        keyDetectCapability = ((capabilityBitMap[2] & 0x01) == 1);
        englishCapability = (((capabilityBitMap[3] >> 6) & 0x01) == 1);
        chineseCapability = (((capabilityBitMap[3] >> 7) & 0x01) == 1);
    }

    /**
     * Inverse of the byte[] constructor: returns a new four-byte array with unmapped bits zero.
     * Example: with only password and tempPassword true, byte 0 is 0x02, byte 1 is (byte)0x80, and
     * bytes 2 and 3 are zero.
     */
    public byte[] toCapabilityBitMap() {
        byte[] capabilityBitMap = new byte[4];
        capabilityBitMap[0] = (byte) ((fingerprintCapability ? 1 : 0) | ((passwordCapability ? 1 : 0) << 1) | ((rficCapability ? 1 : 0) << 2) | ((remoteCapability ? 1 : 0) << 3) | ((keyCapability ? 1 : 0) << 4) | ((bluetoothCapability ? 1 : 0) << 5) | ((faceCapability ? 1 : 0) << 6));
        // When tempPassword is set its bit lands at 0x80, so the (byte) cast makes byte 1
        // negative; the constructor's shift and mask still read it back.
        capabilityBitMap[1] = (byte) ((screenCapability ? 1 : 0) | ((rtcCapability ? 1 : 0) << 1) | ((batteryCheckCapability ? 1 : 0) << 2) | ((slidingClosureCapability ? 1 : 0) << 3) | ((passagewayCapability ? 1 : 0) << 4) | ((antiThiefCapability ? 1 : 0) << 5) | ((humanDetectCapability ? 1 : 0) << 6) | ((tempPasswordCapability ? 1 : 0) << 7));
        capabilityBitMap[2] = (byte) (keyDetectCapability ? 1 : 0);
        // Shift binds tighter than |, so english gives 0x40 and chinese gives 0x80 without extra
        // parentheses; both set gives (byte)0xC0.
        capabilityBitMap[3] = (byte) ((englishCapability ? 1 : 0) << 6 | (chineseCapability ? 1 : 0) << 7);
        return capabilityBitMap;
    }

    /**
     * Each accessor below reads or sets one flag with no checks; a change reaches the bitmap only
     * on the next toCapabilityBitMap call.
     */
    public boolean isFingerprintCapability() {
        return fingerprintCapability;
    }

    public void setFingerprintCapability(boolean fingerprintCapability) {
        this.fingerprintCapability = fingerprintCapability;
    }

    public boolean isPasswordCapability() {
        return passwordCapability;
    }

    public void setPasswordCapability(boolean passwordCapability) {
        this.passwordCapability = passwordCapability;
    }

    public boolean isRficCapability() {
        return rficCapability;
    }

    public void setRficCapability(boolean rficCapability) {
        this.rficCapability = rficCapability;
    }

    public boolean isRemoteCapability() {
        return remoteCapability;
    }

    public void setRemoteCapability(boolean remoteCapability) {
        this.remoteCapability = remoteCapability;
    }

    public boolean isKeyCapability() {
        return keyCapability;
    }

    public void setKeyCapability(boolean keyCapability) {
        this.keyCapability = keyCapability;
    }

    public boolean isBluetoothCapability() {
        return bluetoothCapability;
    }

    public void setBluetoothCapability(boolean bluetoothCapability) {
        this.bluetoothCapability = bluetoothCapability;
    }

    public boolean isFaceCapability() {
        return faceCapability;
    }

    public void setFaceCapability(boolean faceCapability) {
        this.faceCapability = faceCapability;
    }

    public boolean isScreenCapability() {
        return screenCapability;
    }

    public void setScreenCapability(boolean screenCapability) {
        this.screenCapability = screenCapability;
    }

    public boolean isRtcCapability() {
        return rtcCapability;
    }

    public void setRtcCapability(boolean rtcCapability) {
        this.rtcCapability = rtcCapability;
    }

    public boolean isBatteryCheckCapability() {
        return batteryCheckCapability;
    }

    public void setBatteryCheckCapability(boolean batteryCheckCapability) {
        this.batteryCheckCapability = batteryCheckCapability;
    }

    public boolean isSlidingClosureCapability() {
        return slidingClosureCapability;
    }

    public void setSlidingClosureCapability(boolean slidingClosureCapability) {
        this.slidingClosureCapability = slidingClosureCapability;
    }

    public boolean isPassagewayCapability() {
        return passagewayCapability;
    }

    public void setPassagewayCapability(boolean passagewayCapability) {
        this.passagewayCapability = passagewayCapability;
    }

    public boolean isAntiThiefCapability() {
        return antiThiefCapability;
    }

    public void setAntiThiefCapability(boolean antiThiefCapability) {
        this.antiThiefCapability = antiThiefCapability;
    }

    public boolean isHumanDetectCapability() {
        return humanDetectCapability;
    }

    public void setHumanDetectCapability(boolean humanDetectCapability) {
        this.humanDetectCapability = humanDetectCapability;
    }

    public boolean isTempPasswordCapability() {
        return tempPasswordCapability;
    }

    public void setTempPasswordCapability(boolean tempPasswordCapability) {
        this.tempPasswordCapability = tempPasswordCapability;
    }

    public boolean isKeyDetectCapability() {
        return keyDetectCapability;
    }

    public void setKeyDetectCapability(boolean keyDetectCapability) {
        this.keyDetectCapability = keyDetectCapability;
    }

    public boolean isEnglishCapability() {
        return englishCapability;
    }

    public void setEnglishCapability(boolean englishCapability) {
        this.englishCapability = englishCapability;
    }

    public boolean isChineseCapability() {
        return chineseCapability;
    }

    public void setChineseCapability(boolean chineseCapability) {
        this.chineseCapability = chineseCapability;
    }
}
