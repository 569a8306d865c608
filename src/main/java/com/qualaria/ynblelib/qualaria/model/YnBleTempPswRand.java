package com.qualaria.ynblelib.qualaria.model;

/**
 * One entry of the temporary-password random table: 8 bytes as hex text, and whether a password
 * was already made from it.
 */
public class YnBleTempPswRand {

    private String rand;
    private boolean used;

    public String getRand() {
        return rand;
    }

    /**
     * Holds 16 hex digits, the 8 bytes the class comment describes.
     */
    public void setRand(String rand) {
        this.rand = rand;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
