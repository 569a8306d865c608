/*
 * Checks the QualariaUtils conversions between epoch values and formatted date text, the
 * minute-precision picker form, and the hex and checksum helpers used on lock frames. Expected
 * date strings are built by the same helpers rather than written out, so the results do not depend
 * on the default time zone.
 */
package com.dalviza.smartcloudlock.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;

import org.junit.Test;

public class QualariaUtilsTest {

    @Test
    public void stringToDateTakesLockSecondsCloudMillisAndDatesAlreadyFormatted() throws ParseException {
        String fromSeconds = QualariaUtils.stringToDate("1515650400");
        assertTrue(fromSeconds, fromSeconds.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        // The same instant given in milliseconds must format exactly as it does in seconds.
        assertEquals(fromSeconds, QualariaUtils.stringToDate("1515650400000"));
        assertEquals(1515650400000L, QualariaUtils.dateToStamp(fromSeconds));
        // a BLE log value already holds the formatted date; ModelFactory converts it again
        assertEquals(fromSeconds, QualariaUtils.stringToDate(fromSeconds));
    }

    @Test(expected = ParseException.class)
    public void dateToStampRejectsTextThatIsNoDate() throws ParseException {
        QualariaUtils.dateToStamp("yesterday");
    }

    @Test
    public void pickerTimeBecomesLockSecondsAndQueryTimesAreOneMonthApart() throws ParseException {
        // Date2TimeStamp takes picker text without seconds and returns whole seconds as a string:
        // 14:00 is read as 14:00:00, and the millisecond stamp is divided by 1000.
        assertEquals(String.valueOf(QualariaUtils.dateToStamp("2018-01-11 14:00:00") / 1000),
                QualariaUtils.Date2TimeStamp("2018-01-11 14:00"));
        assertEquals(QualariaUtils.getCurrentTimeCutOffSecond().substring(0, 16), QualariaUtils.getCurrentTimeCutOffMinute());
        long days = (QualariaUtils.dateToStamp(QualariaUtils.getCurrentTimeCutOffSecond())
                - QualariaUtils.dateToStamp(QualariaUtils.getLastMonthCurrentTime())) / 86400000L;
        // A month back spans 28 to 31 days depending on the current month, hence the range.
        assertTrue(days >= 28 && days <= 31);
    }

    @Test
    public void hexAndChecksumFollowTheLockFrames() {
        byte[] frame = {0x55, (byte) 0xAA, (byte) 0xB4, 0x01, 0x00, 0x0F};
        assertEquals("55aab401000f", QualariaUtils.bytesToHexString(frame));
        assertArrayEquals(frame, QualariaUtils.hexStringToBytes("55AAb401000F"));
        // Empty input gives null in both directions, not an empty result.
        assertNull(QualariaUtils.bytesToHexString(new byte[0]));
        assertNull(QualariaUtils.hexStringToBytes(""));
        // 0x55+0xAA+0xB4+0x01+0x0F = 0x1C3, low byte first
        assertArrayEquals(new byte[]{(byte) 0xC3, 0x01}, QualariaUtils.getSum(frame));
    }
}
