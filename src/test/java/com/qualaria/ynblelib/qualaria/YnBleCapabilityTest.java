/*
 * Checks that a YnBleCapability built from four lock bytes writes back only the bits it maps. For
 * example, the first byte 0xFF comes back as 0x7F.
 */
package com.qualaria.ynblelib.qualaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class YnBleCapabilityTest {

    @Test
    public void bitMapRoundTripKeepsMappedBitsAndDropsTheOthers() {
        byte[] fromLock = {(byte) 0xFF, (byte) 0x80, (byte) 0xFF, (byte) 0xFF};
        YnBleCapability capability = new YnBleCapability(fromLock);
        assertTrue(capability.isTempPasswordCapability());
        assertArrayEquals(new byte[]{0x7F, (byte) 0x80, 0x01, (byte) 0xC0}, capability.toCapabilityBitMap());
    }
}
