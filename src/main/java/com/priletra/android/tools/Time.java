/*
 * Packs a calendar date and time into one long, with the year from bit 48 up and then one byte
 * each for the 1-based month, day, hour, minute, second and fraction. It converts that packed form
 * to and from epoch milliseconds, reading the fields in UTC or in the default zone. GetTime64
 * builds every packed value and the GetXxx64 accessors read its fields back. The server clock
 * offset is static state that callers set; getServerLive subtracts it from the device clock.
 */
package com.priletra.android.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Time {

    public static final String UTC = "UTC";
    /**
     * Only stored and returned here; no conversion in this class reads it.
     */
    private static long serverTime;

    public static long getServerTime() {
        return serverTime;
    }

    public static void setServerTime(long serverTime) {
        Time.serverTime = serverTime;
    }

    public static void setServerTimeDiff(long serverTimeDiff) {
        Time.serverTimeDiff = serverTimeDiff;
    }

    public static long getServerTimeDiff() {
        return serverTimeDiff;
    }

    /**
     * Milliseconds that getServerLive subtracts from the device clock to estimate server time; it
     * starts at 0 until setServerTimeDiff is called.
     */
    private static long serverTimeDiff;
    //One second in milliseconds
    public final static int second = 1000;

    //Priletra time routines
    static public long HSC_TimeShift64(long t64, int nType, int nShift) {//nType is a Calendar field

        // Packed months are 1-based and Calendar months are 0-based; a month of 0 is kept as 0, so
        // it reads as January.
        int nMonth = GetMonth64(t64);
        if (nMonth > 0) nMonth--;

        // The fraction byte is not carried into the calendar, so the shifted result always has
        // fraction 0.
        Calendar cal = new GregorianCalendar(GetYear64(t64), nMonth, GetDay64(t64), GetHour64(t64), GetMinute64(t64), GetSecond64(t64));

        // Calendar.add keeps the day valid. For example, 2024-01-31 shifted by MONTH +1 gives
        // 2024-02-29.
        cal.add(nType, nShift);

        return GetTime64(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), 0);
    }

    //Priletra time routines
    static public long GetTime64Date(Date dt) {
        // Reads the Date in the default time zone, so the packed fields are local wall-clock time
        // and milliseconds are dropped.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(dt);
        return GetTime64(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), 0);
    }

    static public long GetTimeNow64() {

        Calendar cal = new GregorianCalendar();
        return GetTime64(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), 0);
    }

    //Priletra time routines
    static public long GetDateTime64(long t64) {

        int nMonth = GetMonth64(t64);
        if (nMonth > 0) nMonth--;

        // Reads the packed fields in the default time zone. convertPriletraToOrigin reads them in
        // UTC.
        Calendar cal = new GregorianCalendar(GetYear64(t64), nMonth, GetDay64(t64), GetHour64(t64), GetMinute64(t64), GetSecond64(t64));

        return cal.getTime().getTime();
    }



    static public int HSC_DaysInMonth(int nYear, int nMonth) {

        // Indexed by 1-based month, so index 0 is a placeholder that returns 0; a month above 12
        // or below 0 throws ArrayIndexOutOfBoundsException.
        int[] monthDays = new int[]{0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        monthDays[2] += HSC_IsLeapYear(nYear) ? 1 : 0;

        return monthDays[nMonth];
    }

    static public boolean HSC_IsLeapYear(int nYear) {

        // Gregorian rule: 2024 and 2000 are leap years, but 1900 is not.
        return ((nYear % 4) == 0) && (((nYear % 100) != 0) || ((nYear % 400) == 0));
    }

    static public long GetTime64(int nYear, int nMonth, int nDay, int nHour, int nMinute, int nSecond, int nSecondFraq) {

        // Carries overflow upward only, so every field is assumed to be non-negative. For example,
        // (2024,1,31,23,59,70) becomes second 10 and minute 60, then minute 0 and hour 24, then
        // hour 0 and day 32.
        nMinute += nSecond / 60;
        nSecond %= 60;

        nHour += nMinute / 60;
        nMinute %= 60;

        nDay += nHour / 24;
        nHour %= 24;

        int nDaysInMonth = HSC_DaysInMonth(nYear, nMonth);

        // Rolls extra days into later months and years. Continuing the example, day 32 of January
        // minus 31 gives 2024-02-01. With month 0 the length is 0, so the loop moves straight to
        // month 1.
        for (; nDay > nDaysInMonth; nDaysInMonth = HSC_DaysInMonth(nYear, nMonth)) {
            nDay -= nDaysInMonth;

            if (++nMonth > 12) {
                nYear++;
                nMonth = 1;
            }
        }

        //Year in the top bits, then one byte each for month, day, hour, minute, second and fraction
        long t64 = (long) nYear;
        t64 = (t64 << 8) + nMonth;
        t64 = (t64 << 8) + nDay;
        t64 = (t64 << 8) + nHour;
        t64 = (t64 << 8) + nMinute;
        t64 = (t64 << 8) + nSecond;
        t64 = (t64 << 8) + nSecondFraq;

        return t64;
    }

    static public int GetYear64(long t64) {
        // Uses an arithmetic shift with no mask, because the year holds every bit above 48.
        return (int) (t64 >> 48);
    }

    static public int GetMonth64(long t64) {
        return (int) ((t64 >> 40) & 0xff);
    }

    static public int GetDay64(long t64) {
        return (int) ((t64 >> 32) & 0xff);
    }

    static public int GetHour64(long t64) {
        return (int) ((t64 >> 24) & 0xff);
    }

    static public int GetMinute64(long t64) {
        return (int) ((t64 >> 16) & 0xff);
    }

    static public int GetSecond64(long t64) {
        return (int) ((t64 >> 8) & 0xff);
    }

    static public int GetSecondFraq64(long t64) {
        return (int) (t64 & 0xff);
    }

    static public String MTimeToString(long t64) {

        // Seven zero-padded fields make the text 16 characters for years and fractions that fit
        // their width. For example, 2024-02-01 00:00:10 with fraction 0 gives "2024020100001000".
        return String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d%02d",
                GetYear64(t64), GetMonth64(t64), GetDay64(t64), GetHour64(t64), GetMinute64(t64), GetSecond64(t64), GetSecondFraq64(t64));

    }

    /**
     * Parses the MTimeToString layout by position; the fraction is everything after character 14.
     * A null, short or non-numeric string is caught and gives 0.
     */
    static public long StringToMTime(String str) {

        try {

            int nYear = Integer.parseInt(str.substring(0, 4));
            int nMonth = Integer.parseInt(str.substring(4, 6));
            int nDay = Integer.parseInt(str.substring(6, 8));

            int nHour = Integer.parseInt(str.substring(8, 10));
            int nMinute = Integer.parseInt(str.substring(10, 12));
            int nSecond = Integer.parseInt(str.substring(12, 14));
            int nFraq = Integer.parseInt(str.substring(14));

            return Time.GetTime64(nYear, nMonth, nDay, nHour, nMinute, nSecond, nFraq);

        } catch (Exception e) {
        }
        return 0;
    }

    public static long ParseMTime(String strTime) {

        try {

            // find() accepts the first run of 16 digits anywhere in the text, so surrounding
            // characters are ignored. The fraction must be exactly two digits here.
            Pattern regexp = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})");
            Matcher m = regexp.matcher(strTime);
            if (!m.find()) {
                return 0;
            }

            int nYear = Integer.parseInt(m.group(1));
            int nMonth = Integer.parseInt(m.group(2));
            int nDay = Integer.parseInt(m.group(3));

            int nHour = Integer.parseInt(m.group(4));
            int nMinute = Integer.parseInt(m.group(5));
            int nSecond = Integer.parseInt(m.group(6));
            int nFraq = Integer.parseInt(m.group(7));

            return Time.GetTime64(nYear, nMonth, nDay, nHour, nMinute, nSecond, nFraq);

        } catch (Exception e) {
        }
        return 0;
    }

    static public class ToDay {
        public static int getDay() {
            return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        }

        public static int getMonth() {
            // Calendar months are 0-based, unlike the 1-based month in the packed form.
            return Calendar.getInstance().get(Calendar.MONTH);
        }
    }

    public static String getVisibleTime(long time) {
        int nDay = Time.GetDay64(time);
        int nMon = Time.GetMonth64(time);
        int nYear = Time.GetYear64(time);
        int hour = GetHour64(time);
        int minute = GetMinute64(time);
        // Prints the packed fields unpadded, year first. For example, 2024-02-01 09:05 gives "2024
        // : 2 : 1 : 9 : 5".
        return nYear + " : " + nMon + " : " + nDay + " : " + hour + " : " + minute;
    }

    public static boolean isLive(long fullTime) {
        long currentTime = Calendar.getInstance().getTime().getTime();
        // Compares whole seconds, so a time earlier in the current second still counts as live.
        return fullTime / second >= currentTime / second;
    }

    public static boolean isLive(long fullTime, long timeZoneDifferent) {
        // The offset is added to now before comparing, which shifts the point that counts as live.
        long currentTime = new Date().getTime() + timeZoneDifferent;

        return fullTime / second >= currentTime / second;
    }

    public static long getTimeZone() {
        return getTimeZone(Format.Long);
    }

    public static long getTimeZone(Format format) {
        long timeZoneDifferent;
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // The offset in milliseconds at this moment, including any daylight saving in effect.
        timeZoneDifferent = tz.getOffset(now.getTime());

        switch (format) {
            case Long:
                break;
            default:
            case Original:
                // Original, Short and Priletra fall through here and truncate to whole hours. For
                // example, +5:30 gives 5.
                timeZoneDifferent = TimeUnit.MILLISECONDS.toHours(timeZoneDifferent);
                break;
        }

        return timeZoneDifferent;
    }

    public static String getTimeHHmm(long time) {
        return getTimeHHmm(time, Format.Original);
    }

    public static String getTimeHHmm(long time, Format from) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        switch (from) {
            default:
                sdf.setTimeZone(TimeZone.getDefault());
                break;
            case Original:
                sdf.setTimeZone(TimeZone.getDefault());
                break;
            case Priletra:
                // The packed fields are read in the default zone, so the printed time equals the
                // packed hour and minute.
                time = GetDateTime64(time);
                break;
        }
        // SimpleDateFormat accepts a Number as epoch milliseconds.
        return sdf.format(time);
    }

    /**
     * Returns today's UTC date at the given UTC time of day, with milliseconds cleared.
     */
    public static long getUTCDate(int hour, int minute, int second) {
        Calendar cl = Calendar.getInstance();
        cl.setTimeZone(TimeZone.getTimeZone(UTC));
        cl.setTimeInMillis(System.currentTimeMillis());
        int nYear = cl.get(Calendar.YEAR);
        int nMonth = cl.get(Calendar.MONTH);
        int nDay = cl.get(Calendar.DAY_OF_MONTH);
        cl.set(nYear, nMonth, nDay, hour, minute, second);
        cl.set(Calendar.MILLISECOND, 0);
        return cl.getTimeInMillis();
    }

    public static long getUTC(int year, int month, int day, int hour, int minute, int second) {
        Calendar cl = Calendar.getInstance();
        cl.setTimeZone(TimeZone.getTimeZone(UTC));
        // The month is 0-based, following Calendar.
        cl.set(year, month, day, hour, minute, second);
        cl.set(Calendar.MILLISECOND, 0);
        return cl.getTimeInMillis();
    }

    public static long getUTCDate() {
        return getUTCDate(0, 0, 0);
    }

    /**
     * Takes the local calendar date and returns UTC midnight of that date. This can differ from
     * getUTCDate by a day: at 23:30 UTC in a UTC+2 zone, the local date is already the next day.
     */
    public static long getUTCDateWithTimeZone() {
        Calendar cl = Calendar.getInstance();
        cl.setTimeZone(TimeZone.getDefault());
        cl.setTimeInMillis(System.currentTimeMillis());
        int nYear = cl.get(Calendar.YEAR);
        int nMonth = cl.get(Calendar.MONTH);
        int nDay = cl.get(Calendar.DAY_OF_MONTH);
        cl = Calendar.getInstance();
        cl.setTimeZone(TimeZone.getTimeZone(UTC));
        cl.set(nYear, nMonth, nDay, 0, 0, 0);
        cl.set(Calendar.MILLISECOND, 0);

        return cl.getTimeInMillis();
    }

    public static long getUTCDateWithTimeZone(int month, int day) {
        Calendar cl = Calendar.getInstance();
        cl.setTimeZone(TimeZone.getDefault());
        cl.setTimeInMillis(System.currentTimeMillis());
        // Only the year comes from the local clock; the month is 0-based and the day is taken from
        // the caller.
        int nYear = cl.get(Calendar.YEAR);

        cl = Calendar.getInstance();
        cl.setTimeZone(TimeZone.getTimeZone(UTC));
        cl.set(nYear, month, day, 0, 0, 0);
        cl.set(Calendar.MILLISECOND, 0);
        return cl.getTimeInMillis();
    }

    public static long getUTC(int year, int month, int day) {

        Calendar cl = Calendar.getInstance();
        cl.setTimeZone(TimeZone.getTimeZone(UTC));
        cl.set(year, month, day, 0, 0, 0);
        cl.set(Calendar.MILLISECOND, 0);
        return cl.getTimeInMillis();
    }

    public static long getServerLive() {
        return getServerLive(Format.Original);
    }

    public static long getServerLive(Format format) {
        long liveTime;

        switch (format) {
            case Priletra:
                liveTime = getServerLivePriletra();
                break;
            default:
            case Original:
                // Estimates server time by removing the stored offset from the device clock.
                liveTime = new Date().getTime() - serverTimeDiff;
                break;
        }
        return liveTime;
    }

    private static long getServerLivePriletra() {
        // Adding the local offset and then reading the fields in UTC yields the local wall-clock
        // time. For example, 12:00 UTC in UTC+3 with an offset of 0 packs as 15:00.
        long localNow = new Date().getTime() + getTimeZone() - serverTimeDiff;
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(UTC));
        cal.setTimeInMillis(localNow);
        return GetTime64(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), 0);
    }

    public static long convert(long time) {

        return convert(time, Format.Original);
    }

    /**
     * Converts between Priletra and original time; any format other than Priletra converts to Original
     *
     * @param time
     * @param toFormat
     * @return time in the target format
     */
    public static long convert(long time, Format toFormat) {
        // Priletra means the packed form and Original means epoch milliseconds; Long and Short
        // take the Original branch.
        switch (toFormat) {
            case Priletra:
                return convertOriginalToPriletra(time);
            default:
            case Original:
                return convertPriletraToOrigin(time);
        }
    }

    private static long convertOriginalToPriletra(long time) {

        // Reads the fields in UTC, so a round trip through convertPriletraToOrigin returns the
        // input cut down to the whole second.
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone(UTC));
        cal.setTime(new Date(time));
        return GetTime64(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), 0);
    }

    private static long convertPriletraToOrigin(long time) {

        int nMonth = GetMonth64(time);
        if (nMonth > 0) nMonth--;

        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(Time.UTC));
        cal.set(GetYear64(time), nMonth, GetDay64(time), GetHour64(time), GetMinute64(time), GetSecond64(time));
        // set() leaves milliseconds from the current time unless they are cleared, so clearing
        // them keeps the result deterministic.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime().getTime();
    }

    /**
     * Priletra selects the packed form, Original selects epoch milliseconds or whole hours, and
     * Long is honoured only by getTimeZone, where it keeps milliseconds.
     */
    public enum Format {
        Priletra, Original, Long, Short
    }
}
