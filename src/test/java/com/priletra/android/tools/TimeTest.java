/*
 * Checks Time's packed 64-bit times. GetTime64 packs year, month, day, hour, minute, second and a
 * seventh field, carrying overflowing fields into the next ones. MTimeToString writes the 16
 * digits and StringToMTime/ParseMTime read them back. HSC_TimeShift64 moves by a Calendar field,
 * and convert and getUTC go to and from UTC epoch milliseconds.
 */
package com.priletra.android.tools;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class TimeTest {

    private static String packed(int y, int mo, int d, int h, int mi, int s) {
        return Time.MTimeToString(Time.GetTime64(y, mo, d, h, mi, s, 0));
    }

    @Test
    public void packsAndShiftsAcrossMonthAndYearEnds() {
        long newYear = Time.GetTime64(2023, 12, 31, 23, 59, 60, 0);
        // The year sits in the top 16 bits (0x07E8 = 2024), then one byte each for month 1, day 1
        // and the zeroed time fields.
        assertEquals(0x07E8010100000000L, newYear);
        assertEquals("2024010100000000", Time.MTimeToString(newYear));
        assertEquals("2023123112000000", Time.MTimeToString(
                Time.HSC_TimeShift64(Time.GetTime64(2024, 1, 1, 12, 0, 0, 0), Calendar.DAY_OF_MONTH, -1)));
        // 31 January + 30 days lands on 1 March, because February 2024 has 29 days.
        assertEquals("2024030112000000", Time.MTimeToString(
                Time.HSC_TimeShift64(Time.GetTime64(2024, 1, 31, 12, 0, 0, 0), Calendar.DAY_OF_MONTH, 30)));
        // 1704067199000 ms is one second before 2024-01-01 UTC, so it packs to 2023-12-31
        // 23:59:59.
        assertEquals("2023123123595900", Time.MTimeToString(Time.convert(1704067199000L, Time.Format.Priletra)));
    }

    @Test
    public void dayOverflowFollowsTheGregorianLeapRule() {
        assertEquals("2024022900000000", packed(2024, 2, 29, 0, 0, 0));
        assertEquals("2000022900000000", packed(2000, 2, 29, 0, 0, 0));
        // 1900 divides by 100 but not by 400, so it is not a leap year and 29 February rolls to 1
        // March; 2000 divides by 400 and keeps the day.
        assertEquals("1900030100000000", packed(1900, 2, 29, 0, 0, 0));
        assertEquals("2023030100000000", packed(2023, 2, 29, 0, 0, 0));
    }

    @Test
    public void textParsingReadsBackOrGivesZero() {
        long t = Time.GetTime64(2024, 1, 5, 9, 3, 7, 12);
        assertEquals(t, Time.StringToMTime(Time.MTimeToString(t)));
        // ParseMTime picks the 16-digit run out of surrounding text; a dashed date holds no such
        // run and gives 0.
        assertEquals(t, Time.ParseMTime("time=2024010509030712&x"));
        assertEquals(0, Time.ParseMTime("2024-01-05 09:03"));
        assertEquals(0, Time.StringToMTime("2024"));
        assertEquals(0, Time.StringToMTime(null));
    }

    @Test
    public void utcDatesAndConvertedTimesAreWholeSeconds() {
        long day = 86_400_000L;
        assertEquals(1704067200000L, Time.convert(Time.GetTime64(2024, 1, 1, 0, 0, 0, 0)));
        // getUTC takes a zero-based month (0 = January), unlike GetTime64's 1 for January.
        assertEquals(1704067200000L, Time.getUTC(2024, 0, 1));
        // 1 h 3 min 3 s is 3783 s, so the result is midnight plus 3,783,000 ms.
        assertEquals(1704070983000L, Time.getUTC(2024, 0, 1, 1, 3, 3));
        assertEquals(0, Time.getUTCDate() % day);
        // getUTCDate(1, 2, 3) is today's UTC midnight plus 1 h 2 min 3 s = 3,723,000 ms.
        assertEquals(3_723_000L, Time.getUTCDate(1, 2, 3) % day);
        assertEquals(0, Time.getUTCDateWithTimeZone() % day);
        assertEquals(0, Time.getUTCDateWithTimeZone(0, 1) % day);
    }
}
