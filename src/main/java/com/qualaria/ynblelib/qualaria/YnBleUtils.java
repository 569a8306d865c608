/*
 * Static helpers that hash, encrypt and generate random bytes. genDeviceKey and genCkey each
 * return a 16-byte MD5 digest, and the AES wrappers return null instead of throwing. genTempRand
 * chains genCkey with the private XOR helper to build 100 hex entries. No state is kept between
 * calls.
 */
package com.qualaria.ynblelib.qualaria;

import com.qualaria.ynblelib.clj.utils.BleLog;
import com.qualaria.ynblelib.clj.utils.HexUtil;
import com.qualaria.ynblelib.qualaria.model.YnBleTempPswRand;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class YnBleUtils {

    /**
     * Fills the caller's array in place, so the array's length sets how many random bytes are
     * produced.
     */
    public static void genRandomByteArray(byte[] random) {
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(random);
    }

    /**
     * Each char keeps only its low 8 bits, so "AB" plus "12" hashes the bytes 0x41 0x42 0x31 0x32.
     */
    public static byte[] genDeviceKey(String lockTypeCode, String mac) {
        String hashInputStr = lockTypeCode + mac;
        char[] charArray = hashInputStr.toCharArray();
        byte[] byteArray = new byte[charArray.length];
        for (int i = 0; i < charArray.length; i++) {
            byteArray[i] = (byte) charArray[i];
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md5.reset();
        return md5.digest(byteArray);
    }

    /**
     * Hashes dkey immediately followed by random.
     */
    public static byte[] genCkey(byte[] dkey, byte[] random) {
        byte[] byteArray = new byte[dkey.length + random.length];
        System.arraycopy(dkey, 0, byteArray, 0, dkey.length);
        System.arraycopy(random, 0, byteArray, dkey.length, random.length);
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md5.reset();
        return md5.digest(byteArray);
    }

    /**
     * Returns null when AESCrypt throws, so callers must check the result; decryptResp works the
     * same way.
     */
    public static byte[] aesEncrypt(byte[] key, byte[] plain) {
        byte[] encryptData = null;
        try {
            encryptData = AESCrypt.encrypt(key, plain);
        } catch (Exception e) {
            BleLog.e("decrypt GeneralSecurityException ");
        }
        return encryptData;
    }

    public static byte[] decryptResp(byte[] key, byte[] resp) {
        byte[] decryptData = null;
        try {
            decryptData = AESCrypt.decrypt(key, resp);
        } catch (Exception e) {
            BleLog.e("decrypt GeneralSecurityException ");
        }
        return decryptData;
    }

    /**
     * random must hold at least 15 bytes, since each round copies 15 bytes into its clone.
     */
    public static List<YnBleTempPswRand> genTempRand(byte[] randRead, byte[] random) {
        List<YnBleTempPswRand> newRand = new ArrayList<>();
        byte[] temp = new byte[8];
        byte[] string = xorBetweenTwoByteArray(randRead, random).clone();
        byte[] strings = random.clone();

        for (int i = 0; i < 100; i++) {
            byte[] rand_16 = genCkey(string, strings);

            // Keeps digest bytes 8 to 15 as one entry; temp is reused, but its hex text is built
            // before the next round overwrites it.
            System.arraycopy(rand_16, 8, temp, 0, 8);

            YnBleTempPswRand mRand = new YnBleTempPswRand();
            mRand.setRand(HexUtil.formatHexString(temp));
            mRand.setUsed(false);
            newRand.add(mRand);

            // The next seed is randRead XOR this digest, and the digest's first 15 bytes replace
            // the start of strings, while any later bytes keep their values from random.
            string = xorBetweenTwoByteArray(randRead, rand_16).clone();
            System.arraycopy(rand_16, 0, strings, 0, 15);
        }

        return newRand;
    }

    /**
     * The result is as long as the shorter input, so inputs of 6 and 16 bytes give 6 bytes.
     */
    private static byte[] xorBetweenTwoByteArray(byte[] byte1, byte[] byte2) {
        byte[] res;
        if (byte1.length > byte2.length) {
            res = new byte[byte2.length];
            for (int i = 0; i < byte2.length; i++) {
                res[i] = (byte) (byte1[i] ^ byte2[i]);
            }
        } else {
            res = new byte[byte1.length];
            for (int i = 0; i < byte1.length; i++) {
                res[i] = (byte) (byte1[i] ^ byte2[i]);
            }
        }
        return res;
    }
}
