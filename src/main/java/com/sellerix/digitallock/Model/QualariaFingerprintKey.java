/*
 * A key whose constructor sets its type to the fingerprint kind, and which adds the enrolling hand
 * and finger as ints stored exactly as given.
 */
package com.sellerix.digitallock.Model;

/**
 * 指纹钥匙
 */
public class QualariaFingerprintKey extends QualariaKey {
    /** 录入指纹的左右手 */
    private int hand;
    /** 录入指纹的手指 */
    private int finger;

    public QualariaFingerprintKey() {
        super();
        setKeyType(QualariaKey.FINGERPRINT_KEY);
    }

    public int getHand() {
        return hand;
    }

    public void setHand(int hand) {
        this.hand = hand;
    }

    public int getFinger() {
        return finger;
    }

    public void setFinger(int finger) {
        this.finger = finger;
    }
}
