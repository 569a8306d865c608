/*
 * Checks two parts of QualariaHash. OTP_GENERATE turns input bytes and a seed into a digit string
 * of the requested length. The 256-entry OTP_TA table maps any byte to a digit character. The
 * oncePassword helper chains two OTP_GENERATE calls, and bytesToInt turns the first result into
 * the second call's seed.
 */
package com.dalviza.smartcloudlock.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.junit.Test;

public class QualariaHashTest {

    /** The two steps of OncePasswordActivity: admin password -> 4-digit seed, random code -> 8 digits. */
    private static String oncePassword(String admin, String random) {
        QualariaHash hash = new QualariaHash();
        // The 4-byte result becomes the int seed, so the admin password decides the seed of the
        // second step.
        int seed = hash.bytesToInt(hash.OTP_GENERATE(admin.getBytes(), admin.length(), 4, 0));
        return new String(hash.OTP_GENERATE(random.getBytes(), random.length(), 8, seed));
    }

    @Test
    public void oncePasswordIsEightDigitsFixedByAdminPasswordAndRandomCode() {
        String password = oncePassword("123456", "8264");
        assertTrue(password, password.matches("\\d{8}"));
        assertEquals(password, oncePassword("123456", "8264"));
        assertNotEquals(password, oncePassword("123456", "8265"));
        assertNotEquals(password, oncePassword("1234567", "8264"));
        // only dataLen bytes take part, and longer outputs are digits too
        QualariaHash hash = new QualariaHash();
        // The second argument, not the array length, limits the input: with 4, the trailing xx of
        // the first array is never read.
        assertEquals(new String(hash.OTP_GENERATE("8264xx".getBytes(), 4, 8, 7)),
                new String(hash.OTP_GENERATE("8264".getBytes(), 4, 8, 7)));
        assertTrue(new String(hash.OTP_GENERATE("8264".getBytes(), 4, 40, 7)).matches("\\d{40}"));
    }

    @Test
    public void tableTurnsEveryByteOfTheBluetoothCkeyIntoADigit() throws Exception {
        assertEquals(256, QualariaHash.OTP_TA.length);
        StringBuilder all = new StringBuilder();
        for (byte b : QualariaHash.OTP_TA) {
            all.append((char) b);
        }
        assertTrue(all.toString().matches("\\d{256}"));
        for (char digit = '0'; digit <= '9'; digit++) {
            assertTrue(all.indexOf(String.valueOf(digit)) >= 0);
        }
        // as BluetoothDeviceMainActivity builds the 13-character temporary password from genCkey's MD5
        byte[] ckey = MessageDigest.getInstance("MD5").digest(new byte[]{1, 2, 3});
        byte[] temp = new byte[13];
        for (int i = 0; i < 13; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into index 255, which keeps every
            // index inside the 256-entry table.
            temp[i] = QualariaHash.OTP_TA[ckey[i] & 0xFF];
        }
        assertTrue(new String(temp).matches("\\d{13}"));
    }
}
