/*
 * Supplies two kinds of low-level helpers: HTTP calls that return a response body as text or JSON,
 * and a socket codec that writes and reads little-endian integers, 16-bit booleans and
 * length-prefixed UTF-8 strings through GenSend and GenRecv. The rest handles a packed 64-bit
 * timestamp, built by GetTime64 with one byte per field below the year, and converts it to and
 * from Calendar, Date, epoch milliseconds and digit strings. Every member is static; the only
 * shared state is the connect timeout, plus the server clock offset read from Statics.
 */
package com.priletra.tvoyotv.mobiletv.helpers;

import android.util.Pair;

import com.priletra.tvoyotv.mobiletv.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MHelper {
    /**
     * Connect timeout in milliseconds applied to each later GetStringFromUrl call; changing it
     * affects all callers.
     */
    public static int ConnectionTimeout = 5000;
    /**
     * Sends postList as a form body through GetStringFromUrl and parses the reply as JSON; network
     * or parse failures propagate, so the preset placeholder object is never returned.
     */
    public static final JSONObject GetJSONObjectFromUrl(String surl, List<Pair<String, String>> postList) throws Exception {
        JSONObject result = new JSONObject("{\"code\":777,\"message\":\"\",\"data\":\"\"}");
        try {
            String strResult = GetStringFromUrl(surl, postList);
            result = new JSONObject(strResult);
        } catch (Exception ex) {
            throw ex;
        }
        return result;
    }

    /**
     * With a postList this takes the POST path of GetStringFromUrl; without one it does a plain
     * GET via openStream, and GET failures, including an empty body where Scanner.next throws, are
     * logged and yield an empty string.
     */
    public static final String GetStringFromUrlNew(String surl, List<Pair<String, String>> postList) throws Exception {
        String result = "";
        if (postList != null) {
            result = GetStringFromUrl(surl, postList, true);
        } else {
            InputStream is = null;
            Scanner s = null;
            try {
                URL urlObj = new URL(surl);
                is = urlObj.openStream();
                s = new Scanner(is, "UTF-8");
                // \\A matches only at the start of input, so next() returns the whole stream as
                // one token.
                s.useDelimiter("\\A");
                result = s.next();
            } catch (Exception e) {
                Util.log("scanner : " + e.toString());
            } finally {
                try {
                    is.close();
                    s.close();
                } catch (Exception e1) {
                    Util.log("can not close stream and scanner : " + e1.toString());
                }
            }
        }
        return result;
    }

    public static final String GetStringFromUrl(String surl, List<Pair<String, String>> postList) throws Exception {
        // Always writes a request body, an empty one when postList is null.
        return GetStringFromUrl(surl, postList, true);
    }

    /**
     * Pairs with a null value are dropped and the rest are URL-encoded as form data, e.g. (a,1),
     * (b,null), (c,x y) gives a=1&c=x+y. Any failure disconnects and is rethrown as a new
     * Exception whose message starts with GetStringFromUrl.
     */
    public static final String GetStringFromUrl(String surl, List<Pair<String, String>> postList, boolean setDoOutput) throws Exception {
        String result = "";
        String data = "";
        if (postList != null) {
            for (Pair<String, String> p : postList) {
                if (p.second != null) {
                    if (data.length() > 0)
                        data = data + "&";
                    data = data + URLEncoder.encode(p.first, "UTF-8") + "=" + URLEncoder.encode(p.second, "UTF-8");
                }
            }
        } else {
            data = "";
        }
        Util.log("url: " + surl);
        Util.log("data: " + data);
        BufferedReader in = null;
        Scanner s = null;
        HttpURLConnection con = null;
        try {
            URL urlObj = new URL(surl);
            con = (HttpURLConnection) urlObj.openConnection();
            // Enabling output makes HttpURLConnection send a POST; a chunk length of 0 requests
            // the default chunk size.
            con.setDoOutput(setDoOutput);
            con.setChunkedStreamingMode(0);
            con.setConnectTimeout(ConnectionTimeout);
            if (setDoOutput) {
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(data);
                wr.flush();
            }
            s = new Scanner(con.getInputStream(), "UTF-8");
            s.useDelimiter("\\A");
            result = s.next();
        } catch (Exception e) {
            if (con != null)
                con.disconnect();
            throw new Exception("GetStringFromUrl: " + e.toString());
        } finally {
            try {
                s.close();
                in.close();
            } catch (Exception ex) {
            }
        }
        return result;
    }



    public static void SendByte(Socket sok, Byte val) throws Exception {
        byte[] buf = new byte[1];
        buf[0] = val.byteValue();
        GenSend(sok, buf, buf.length);
    }

    /**
     * Writes the low 16 bits little-endian: 0x1234 goes out as 0x34 then 0x12, and higher bits are
     * dropped.
     */
    public static void SendWord(Socket sok, int val) throws Exception {
        byte[] buf = new byte[2];
        buf[0] = (byte) (val);
        buf[1] = (byte) (val >> 8);
        GenSend(sok, buf, buf.length);
    }

    public static void SendDWord(Socket sok, int val) throws Exception {
        byte[] buf = new byte[4];
        buf[0] = (byte) (val);
        buf[1] = (byte) (val >> 8);
        buf[2] = (byte) (val >> 16);
        buf[3] = (byte) (val >> 24);
        GenSend(sok, buf, buf.length);
    }

    public static void SendQWord(Socket sok, long val) throws Exception {
        byte[] buf = new byte[8];
        buf[0] = (byte) (val);
        buf[1] = (byte) (val >> 8);
        buf[2] = (byte) (val >> 16);
        buf[3] = (byte) (val >> 24);
        buf[4] = (byte) (val >> 32);
        buf[5] = (byte) (val >> 40);
        buf[6] = (byte) (val >> 48);
        buf[7] = (byte) (val >> 56);
        GenSend(sok, buf, buf.length);
    }

    /**
     * Booleans travel as a full 2-byte word, 1 or 0, matching RecvBool.
     */
    public static void SendBool(Socket sok, boolean bval) throws Exception {
        SendWord(sok, bval ? 1 : 0);
    }

    /**
     * Floats travel as decimal text in a length-prefixed string, read back by RecvFloat.
     */
    public static void SendFloat(Socket sok, float val) throws Exception {
        SendString(sok, String.valueOf(val));
    }

    /**
     * Frames as a 2-byte length then the UTF-8 bytes, e.g. "hi" becomes 02 00 68 69; the length is
     * the byte count masked to 16 bits, and that many bytes are sent.
     */
    public static void SendString(Socket sok, String str) throws Exception {
        byte[] buf = str.getBytes("UTF-8");
        int nSize = buf.length & 0xFFFF;
        SendWord(sok, nSize);
        if (nSize > 0)
            GenSend(sok, buf, nSize);
    }

    public static byte RecvByte(Socket sok) throws Exception {
        byte[] buf = new byte[1];
        GenRecv(sok, buf, buf.length);
        return buf[0];
    }

    public static int RecvWord(Socket sok) throws Exception {
        byte[] buf = new byte[2];
        GenRecv(sok, buf, buf.length);
        // Rebuilds from the low byte first; masking with 0xFF stops sign extension, so the result
        // is 0 to 65535.
        return ((buf[1] & 0xFF) << 8) + (buf[0] & 0xFF);
    }

    public static int RecvDWord(Socket sok) throws Exception {
        byte[] buf = new byte[4];
        GenRecv(sok, buf, buf.length);
        // The top byte lands in bits 24 to 31, so a top byte of 0x80 or more gives a negative int.
        return ((((((buf[3] & 0xFF) << 8) + (buf[2] & 0xFF)) << 8) + (buf[1] & 0xFF)) << 8) + (buf[0] & 0xFF);
    }

    public static long RecvQWord(Socket sok) throws Exception {
        byte[] buf = new byte[8];
        GenRecv(sok, buf, buf.length);
        // The cast to long comes before the first shift so the high bytes are not lost in int
        // arithmetic.
        return ((((((((((((((long) (buf[7] & 0xFF) << 8) + (buf[6] & 0xFF)) << 8) + (buf[5] & 0xFF)) << 8) + (buf[4] & 0xFF)) << 8) + (buf[3] & 0xFF)) << 8) + (buf[2] & 0xFF)) << 8) + (buf[1] & 0xFF)) << 8) + (buf[0] & 0xFF);
    }

    public static boolean RecvBool(Socket sok) throws Exception {
        int val = RecvWord(sok);
        return (val != 0);
    }

    public static float RecvFloat(Socket sok) throws Exception {
        String str = RecvString(sok);
        return Float.parseFloat(str);
    }

    /**
     * A length of zero gives an empty string, since GenRecv does nothing when nLen is 0.
     */
    public static String RecvString(Socket sok) throws Exception {
        int nSize = RecvWord(sok);
        byte[] buf = new byte[nSize];
        GenRecv(sok, buf, nSize);
        return new String(buf, "UTF-8");
    }

    /**
     * Loops until exactly nLen bytes are in buf, reading at most 32768 per call; a read returning
     * 0 or -1, as at end of stream, throws Receive Error with partial data left in buf.
     */
    public static void GenRecv(Socket sok, byte[] buf, int nLen) throws Exception {
        if (nLen > 0) {
            final int CHUNK_SIZE = 32768;
            int nDone = 0;
            InputStream ins = sok.getInputStream();
            do {
                int nChunk = Math.min(nLen - nDone, CHUNK_SIZE);
                int nRecv = ins.read(buf, nDone, nChunk);
                if (nRecv > 0)
                    nDone += nRecv;
                else
                    throw new Exception("Receive Error");
            } while (nDone < nLen);
        }
    }

    /**
     * Writes in slices of at most 32768 bytes and flushes once after the last.
     */
    public static void GenSend(Socket sok, byte[] buf, int nLen) throws Exception {
        if (nLen > 0) {
            final int CHUNK_SIZE = 32768;
            int nDone = 0;
            OutputStream outs = sok.getOutputStream();
            do {
                int nChunk = Math.min(nLen - nDone, CHUNK_SIZE);
                outs.write(buf, nDone, nChunk);
                nDone += nChunk;
            } while (nDone < nLen);
            outs.flush();
        }
    }

    /**
     * Unpacks into a GregorianCalendar, whose months are 0-based (hence the decrement), lets
     * Calendar.add roll the field over, then repacks with a 1-based month and fraction 0. Example:
     * adding 1 to DAY_OF_MONTH on 2024-01-31 gives 2024-02-01.
     */
    public static long HSC_TimeShift64(long mt, int field, int value) {
        int nMonth = MHelper.GetMonth64(mt);
        if (nMonth > 0)
            nMonth--;
        Calendar c = new GregorianCalendar(MHelper.GetYear64(mt), nMonth, MHelper.GetDay64(mt), MHelper.GetHour64(mt), MHelper.GetMinute64(mt), MHelper.GetSecond64(mt));
        c.add(field, value);
        return MHelper.GetTime64(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0);
    }

    /**
     * Reads the Date's fields in the default time zone; the fraction byte is 0.
     */
    public static long GetTime64Date(Date d) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(d);
        return MHelper.GetTime64(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0);
    }

    @Deprecated
    public static long GetTimeNow64() {
        Calendar c = new GregorianCalendar();
        return MHelper.GetTime64(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0);
    }

    /**
     * Device clock plus Statics.serverTimeDiff milliseconds, split into fields in the default time
     * zone.
     */
    public static long GetTimeNow64WithServerDiff() {
        final long serverNow = (new Date()).getTime() + Statics.serverTimeDiff;
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(serverNow);
        return MHelper.GetTime64(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0);
    }

    /**
     * Converts a packed time to epoch milliseconds, reading its fields as local time and ignoring
     * the fraction byte.
     */
    public static long GetDateTime64(long mt) {
        int nMonth = MHelper.GetMonth64(mt);
        if (nMonth > 0)
            nMonth--;
        Calendar c = new GregorianCalendar(MHelper.GetYear64(mt), nMonth, MHelper.GetDay64(mt), MHelper.GetHour64(mt), MHelper.GetMinute64(mt), MHelper.GetSecond64(mt));
        Date d = c.getTime();
        return d.getTime();
    }

    /**
     * Month is 1-based because index 0 is a placeholder; a month above 12 throws
     * ArrayIndexOutOfBoundsException.
     */
    static int HSC_DaysInMonth(int year, int month) {
        int[] daysInMonth = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        daysInMonth[2] += HSC_IsLeapYear(year) ? 1 : 0;
        return daysInMonth[month];
    }

    /**
     * Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
     */
    static boolean HSC_IsLeapYear(int year) {
        boolean result = ((year % 4) == 0);
        if (result)
            result = ((year % 100) != 0) || ((year % 400) == 0);
        return result;
    }

    /**
     * Carries overflow upward, from seconds through to months and years, then packs the fields.
     * Example: 2023-12-31 23:59:60 becomes minute 60, hour 24, day 32, month 13, and packs as
     * 2024-01-01 00:00:00. Negative fields are not borrowed from, and month must be 1 to 12.
     */
    public static long GetTime64(int year, int month, int day, int hour, int minute, int second, int sfraq) {
        minute += second / 60;
        second %= 60;
        hour += minute / 60;
        minute %= 60;
        day += hour / 24;
        hour %= 24;
        int maxday = MHelper.HSC_DaysInMonth(year, month);
        while (day > maxday) {
            day -= maxday;
            if (++month > 12) {
                year++;
                month = 1;
            }
            maxday = MHelper.HSC_DaysInMonth(year, month);
        }

        // Layout: year from bit 48, then month, day, hour, minute, second and fraction at bits 40,
        // 32, 24, 16, 8 and 0.
        long mt = year;
        mt = (mt << 8) + month;
        mt = (mt << 8) + day;
        mt = (mt << 8) + hour;
        mt = (mt << 8) + minute;
        mt = (mt << 8) + second;
        mt = (mt << 8) + sfraq;
        return mt;
    }

    public static int GetYear64(long mt) {
        // No mask, so everything from bit 48 up is returned as the year.
        return (int) (mt >> 0x30);
    }

    public static int GetMonth64(long mt) {
        return (int) ((mt >> 0x28) & 0xFF);
    }

    public static int GetDay64(long mt) {
        return (int) ((mt >> 0x20) & 0xFF);
    }

    public static int GetHour64(long mt) {
        return (int) ((mt >> 0x18) & 0xFF);
    }

    public static int GetMinute64(long mt) {
        return (int) ((mt >> 0x10) & 0xFF);
    }

    public static int GetSecond64(long mt) {
        return (int) ((mt >> 0x08) & 0xFF);
    }

    public static int GetSecondFraq64(long mt) {
        return (int) (mt & 0xFF);
    }

    /**
     * Prints four year digits then two-digit fields, e.g. 2024010509030700 for 2024-01-05 09:03:07
     * with fraction 0; a fraction of 100 or more prints three digits.
     */
    public static String MTimeToString(long mt) {
        return String.format("%04d%02d%02d%02d%02d%02d%02d", MHelper.GetYear64(mt), MHelper.GetMonth64(mt),
                MHelper.GetDay64(mt), MHelper.GetHour64(mt), MHelper.GetMinute64(mt), MHelper.GetSecond64(mt), MHelper.GetSecondFraq64(mt));
    }

    /**
     * Reads fixed positions, taking everything after index 14 as the fraction; any parse or
     * substring error returns 0.
     */
    public static long StringToMTime(String str) {
        long l = 0;
        try {
            int nYear = Integer.parseInt(str.substring(0, 4));
            int nMonth = Integer.parseInt(str.substring(4, 6));
            int nDay = Integer.parseInt(str.substring(6, 8));
            int nHour = Integer.parseInt(str.substring(8, 10));
            int nMinute = Integer.parseInt(str.substring(10, 12));
            int nSecond = Integer.parseInt(str.substring(12, 14));
            int nFraq = Integer.parseInt(str.substring(14));
            l = MHelper.GetTime64(nYear, nMonth, nDay, nHour, nMinute, nSecond, nFraq);
        } catch (Exception ex) {
        }
        return l;
    }

    /**
     * Takes the first run of 16 digits anywhere in str and ignores surrounding text; no match or
     * an exception returns 0.
     */
    public static long ParseMTime(String str) {
        long l = 0;
        try {
            Pattern p = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})");
            Matcher m = p.matcher(str);
            if (m.find()) {
                int nYear = Integer.parseInt(m.group(1));
                int nMonth = Integer.parseInt(m.group(2));
                int nDay = Integer.parseInt(m.group(3));
                int nHour = Integer.parseInt(m.group(4));
                int nMinute = Integer.parseInt(m.group(5));
                int nSecond = Integer.parseInt(m.group(6));
                int nFraq = Integer.parseInt(m.group(7));
                l = MHelper.GetTime64(nYear, nMonth, nDay, nHour, nMinute, nSecond, nFraq);
            }
        } catch (Exception ex) {
        }
        return l;
    }

    /**
     * Pads 0 to 9 with a leading zero, so 7 gives 07; larger values are left as they are.
     */
    public static StringBuilder Format02(int num) {
        if (num < 10)
            return new StringBuilder("0").append(num);
        return new StringBuilder().append(num);
    }

    /**
     * Formats epoch milliseconds as local time separated by slashes, e.g. 2024/01/05/09/03/07.
     */
    public static String getStrTime(long time) {
        long mt = GetTime64Date(new Date(time));
        int year = GetYear64(mt);
        StringBuilder strMonth = Format02(GetMonth64(mt));
        StringBuilder strDay = Format02(GetDay64(mt));
        StringBuilder strHour = Format02(GetHour64(mt));
        StringBuilder strMinute = Format02(GetMinute64(mt));
        StringBuilder strSecond = Format02(GetSecond64(mt));
        StringBuilder timePath = new StringBuilder("");
        timePath.append(year).append("/").append(strMonth).append("/").append(strDay).append("/")
                .append(strHour).append("/").append(strMinute).append("/")
                .append(strSecond);
        return timePath.toString();
    }
}
