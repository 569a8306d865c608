/*
 * Holds four on/off options and a language code and converts them to and from a four-byte bitmap.
 * Byte 0 bits 0 to 3 carry the flags and byte 2 carries the language. The byte[] constructor
 * decodes, toOptionsBitMap encodes, and the setters change values in between.
 */
package com.qualaria.ynblelib.qualaria;

import java.io.Serializable;

public class YnBleOptions implements Serializable {

    /**
     * Values meant for the language field; setLanguage and the constructor accept any int, not
     * only these two.
     */
    public static final int CHINESE = 0;
    public static final int ENGLISH = 1;

    private boolean passageway;
    private boolean antiThief;
    private boolean humanDetect;
    private boolean keyDetect;
    private int language;

    public YnBleOptions() {

    }

    /**
     * Needs at least three bytes; byte 1, byte 3 and bits 4 to 7 of byte 0 are ignored. The & 0xFF
     * reads byte 2 as unsigned, so (byte)0xFF gives language 255, not -1.
     */
    public YnBleOptions(byte[] optionsBitMap) {
        passageway = ((optionsBitMap[0] & 0x01) == 1);
        antiThief = (((optionsBitMap[0] >> 1) & 0x01) == 1);
        humanDetect = (((optionsBitMap[0] >> 2) & 0x01) == 1);
        keyDetect = (((optionsBitMap[0] >> 3) & 0x01) == 1);
        language = optionsBitMap[2] & 0xFF;
    }

    public byte[] toOptionsBitMap() {
        // Bytes 1 and 3 always stay zero.
        byte[] optionsBitMap = new byte[4];
        optionsBitMap[0] = (byte) ((passageway ? 1 : 0) | ((antiThief ? 1 : 0) << 1) | ((humanDetect ? 1 : 0) << 2) | ((keyDetect ? 1 : 0) << 3));
        // The cast keeps only the low eight bits, so a language above 255 wraps: 256 encodes as 0.
        optionsBitMap[2] = (byte) language;
        return optionsBitMap;
    }

    public boolean isPassageway() {
        return passageway;
    }

    public void setPassageway(boolean passageway) {
        this.passageway = passageway;
    }

    public boolean isAntiThief() {
        return antiThief;
    }

    public void setAntiThief(boolean antiThief) {
        this.antiThief = antiThief;
    }

    public boolean isHumanDetect() {
        return humanDetect;
    }

    public void setHumanDetect(boolean humanDetect) {
        this.humanDetect = humanDetect;
    }

    public boolean isKeyDetect() {
        return keyDetect;
    }

    public void setKeyDetect(boolean keyDetect) {
        this.keyDetect = keyDetect;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }
}
