package com.qualaria.ynblelib.qualaria;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 over whole 16-byte blocks (ECB, no padding), the cipher of the lock's frames: a 16-byte
 * plain frame gives a 16-byte encrypted frame and back.
 */
public class AESCrypt {

    private static final String TRANSFORMATION = "AES/ECB/NoPadding";

    public static byte[] encrypt(byte[] key, byte[] plain) throws GeneralSecurityException {
        return crypt(Cipher.ENCRYPT_MODE, key, plain);
    }

    public static byte[] decrypt(byte[] key, byte[] cipherText) throws GeneralSecurityException {
        return crypt(Cipher.DECRYPT_MODE, key, cipherText);
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        // A new Cipher on each call, so calls on different threads share no cipher state.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key length picks the AES variant, and 16 bytes give AES-128; without padding, data
        // whose length is not a multiple of 16 makes doFinal throw.
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
