/*
 * Turns bytes into digit strings. A static table maps each byte value to a digit, and OTP_GENERATE
 * hashes the seed, a block counter and the data, then reads one digest byte for each output digit.
 * Seeds move between an int and 4 little-endian bytes through bytesToInt and intToBytes.
 */
package com.dalviza.smartcloudlock.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 一次性密码算法。
 * OTP_GENERATE 以种子为密钥，对数据做带计数器的SHA-256摘要，再把摘要的每个字节经 OTP_TA 表
 * 换成数字字符，得到所需长度的密码；同样的数据和种子总是得到同样的密码。
 * 一次性密码分两步：管理员密码（种子0）得到4位初始密钥，bytesToInt 把它变成种子，
 * 再与锁上显示的随机码一起得到8位一次性密码。
 * 蓝牙锁的离线临时密码也用 OTP_TA 表把摘要字节换成数字。
 */
public class QualariaHash {
    /** 字节（0~255）到数字字符'0'~'9'的对照表 */
    public static final byte[] OTP_TA = new byte[256];

    static {
        for (int i = 0; i < OTP_TA.length; i++) {
            // Byte value i maps to digit i mod 10, for example 0 to '0', 37 to '7' and 255 to '5'.
            // Digits 0 to 5 each appear 26 times in the table and 6 to 9 each appear 25 times.
            OTP_TA[i] = (byte) ('0' + i % 10);
        }
    }

    /**
     * 生成一次性密码
     * @param data 数据（管理员密码或随机码）
     * @param dataLen 参与计算的数据长度
     * @param outLen 密码长度
     * @param seed 种子（密钥）
     * @return outLen 个数字字符
     */
    public byte[] OTP_GENERATE(byte[] data, int dataLen, int outLen, int seed) {
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] out = new byte[outLen];
        byte[] block = new byte[0];
        for (int i = 0; i < outLen; i++) {
            // Each 32-byte digest supplies 32 digits. For example, output index 40 uses counter 1
            // and byte 8 of the second digest.
            int counter = i / 32;
            if (i % 32 == 0) {
                // The reset makes each block hash only its own seed, counter and data.
                sha256.reset();
                sha256.update(intToBytes(seed));
                sha256.update(intToBytes(counter));
                // Only the first dataLen bytes are hashed. A dataLen larger than the array makes
                // update throw.
                sha256.update(data, 0, dataLen);
                block = sha256.digest();
            }
            // & 0xFF turns the signed byte into 0 to 255 so it can index the table. A negative
            // index would throw.
            out[i] = OTP_TA[block[i % 32] & 0xFF];
        }
        return out;
    }

    /**
     * 4个字节（低字节在前）转换成int
     */
    public int bytesToInt(byte[] bytes) {
        // Needs at least 4 bytes. For example, {0x01, 0x02, 0x00, 0x00} gives 0x0201 = 513.
        return (bytes[0] & 0xFF)
                | ((bytes[1] & 0xFF) << 8)
                | ((bytes[2] & 0xFF) << 16)
                | ((bytes[3] & 0xFF) << 24);
    }

    private static byte[] intToBytes(int value) {
        // Inverse of bytesToInt with the low byte first, so 513 becomes {1, 2, 0, 0}.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
