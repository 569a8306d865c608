package com.qualaria.ynblelib.qualaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qualaria.ynblelib.clj.utils.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESCryptTest {

    @Test
    public void oneBlockEncryptsAsPlainAes128AndDecryptsBack() throws Exception {
        // FIPS-197 appendix C.1: a 16-byte frame stays 16 bytes, no padding, no chaining.
        byte[] key = HexUtil.hexStringToBytes("000102030405060708090a0b0c0d0e0f");
        byte[] plain = HexUtil.hexStringToBytes("00112233445566778899AABBCCDDEEFF");
        byte[] cipher = AESCrypt.encrypt(key, plain);
        // With true, bytes are printed lowercase and separated by single spaces.
        assertEquals("69 c4 e0 d8 6a 7b 04 30 d8 cd b7 80 70 b4 c5 5a", HexUtil.formatHexString(cipher, true));
        assertArrayEquals(plain, AESCrypt.decrypt(key, cipher));
        // A frame that is no whole block, or no key yet, gives no reply to read.
        assertNull(YnBleUtils.decryptResp(key, new byte[15]));
        assertNull(YnBleUtils.decryptResp(null, cipher));
    }
}
