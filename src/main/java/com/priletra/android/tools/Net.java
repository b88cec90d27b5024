/*
 * Provides static HTTP and raw-socket helpers. GetStringFromUrl reads a whole response body as
 * UTF-8 text, by a plain GET when no parameters are given or by posting URL-encoded form fields
 * otherwise. The Send and Recv methods form matching pairs over a socket: integers go
 * little-endian in 1, 2, 4 or 8 bytes, booleans as a 2-byte word, and strings and floats as UTF-8
 * text behind a 2-byte length. Every Send goes through GenSend and every Recv through GenRecv, so
 * both peers must call the pairs in the same order with the same types.
 */
package com.priletra.android.tools;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

public class Net {
    /**
     * Connect timeout in milliseconds, applied only by the three-argument GetStringFromUrl. It is
     * a mutable static, so a change affects every later call, and it does not limit reading.
     */
    public static int ConnectionTimeout = 5000;

    public static final String GetStringFromUrl(String surl, List<Pair<String, String>> data) throws Exception {
        String value = "";

        // Any non-null list, even an empty one, goes to the posting overload with doOutput set.
        if (data != null) {
            value = GetStringFromUrl(surl, data, true);

        } else {

            InputStream is = null;
            Scanner s = null;

            try {
                URL url = new URL(surl);
                is = url.openStream();
                s = new Scanner(is, "UTF-8");

                // The \A delimiter matches only at the start of input, so next() returns the
                // entire stream as one token; an empty body throws, which is caught below.
                value = s.useDelimiter("\\A").next();

                return value;
            } catch (Exception e) {
                // Errors are logged, not thrown, so the caller gets value still empty.
                Util.log("problem while loading json from server : " + e.toString());
            } finally {
                try {
                    is.close();
                    s.close();
                } catch (Exception e) {
                    Util.log("can not close stream and scanner : " + e.toString());
                }
            }
        }

        return value;
    }

    public static final String GetStringFromUrl(String surl, List<Pair<String, String>> data, boolean setDoOutput) throws Exception {
        String result = "";
        String parameters = "";

        if (data != null) {
            for (Pair<String, String> item : data) {
                // Pairs whose value is null are dropped. Keys and values are form-encoded and
                // joined with &, e.g. (q, "a b") becomes q=a+b.
                if (item.second != null) {
                    if (parameters.length() > 0) {
                        parameters += "&";
                    }
                    parameters += URLEncoder.encode(item.first, "UTF-8") + "=" + URLEncoder.encode(item.second, "UTF-8");
                }
            }
        }

        Util.log("url: " + surl);
        // the posted data may carry credentials, so only its length is logged
        Util.log("data length: " + parameters.length());

        BufferedReader rd = null;
        Scanner s1 = null;

        try {
            URL url = new URL(surl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(setDoOutput);
            // A chunk length of 0 asks HttpURLConnection for its default chunk size, so the body
            // is streamed without a Content-Length header.
            connection.setChunkedStreamingMode(0);
            connection.setConnectTimeout(ConnectionTimeout);

            // Writing to the output stream makes the request a POST; with setDoOutput false no
            // body is written and the request stays a GET.
            if (setDoOutput) {
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(parameters);
                wr.flush();
            }

            s1 = new Scanner(connection.getInputStream(), "UTF-8");
            result = s1.useDelimiter("\\A").next();

        } catch (Exception e) {
            // Unlike the two-argument overload, failures here are rethrown, wrapped with the
            // method name.
            throw new Exception("GetStringFromUrl: " + e.toString());
        } finally {

            try {
                s1.close();
                rd.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    public static void SendByte(Socket sok, Byte val) throws Exception {
        byte[] buf = new byte[1];

        buf[0] = val;
        GenSend(sok, buf, buf.length);
    }

    public static void SendWord(Socket sok, int val) throws Exception {
        byte[] buf = new byte[2];

        // Little-endian: 0x1234 is sent as 0x34 then 0x12, and bits above 16 are dropped.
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

    public static void SendBool(Socket sok, boolean bval) throws Exception {
        // Sent as a 2-byte word, so the receiver must use RecvBool, which reads a word and treats
        // any nonzero value as true.
        short val = (short) ((bval == true) ? 1 : 0);
        SendWord(sok, val);
    }

    public static void SendFloat(Socket sok, float val) throws Exception {
        // Floats travel as decimal text, e.g. 1.5f becomes the string 1.5, which RecvFloat parses
        // back.
        SendString(sok, String.valueOf(val));
    }

    public static void SendString(Socket sok, String str) throws Exception {
        byte[] buf = str.getBytes("UTF-8");
        // The length is masked to 16 bits to fit the prefix. A 70000-byte string sends the prefix
        // 4464 and only its first 4464 bytes.
        int nSize = buf.length & 0xFFFF;

        SendWord(sok, nSize); // send size of string

        if (nSize > 0) {
            GenSend(sok, buf, nSize); // send string
        }
    }

    public static byte RecvByte(Socket sok) throws Exception {
        byte[] buf = new byte[1];

        GenRecv(sok, buf, buf.length);
        return buf[0];
    }

    public static int RecvWord(Socket sok) throws Exception {
        byte[] buf = new byte[2];
        GenRecv(sok, buf, buf.length);
        // Masking with 0xff stops sign extension, so bytes 0x34, 0x12 decode to 0x1234.
        return ((buf[1] & 0xff) << 8) + (buf[0] & 0xff);
    }

    public static int RecvDWord(Socket sok) throws Exception {
        byte[] buf = new byte[4];

        GenRecv(sok, buf, buf.length);

        return ((((((buf[3] & 0xff) << 8) + (buf[2] & 0xff)) << 8) + (buf[1] & 0xff)) << 8) + (buf[0] & 0xff);
    }

    public static long RecvQWord(Socket sok) throws Exception {
        byte[] buf = new byte[8];

        GenRecv(sok, buf, buf.length);

        // The first mask is 0xffL, so the whole expression runs in long arithmetic and the upper
        // bytes are not lost to int overflow.
        return (((((((((((((((buf[7] & 0xffL) << 8) + (buf[6] & 0xff)) << 8) + (buf[5] & 0xff)) << 8) + (buf[4] & 0xff)) << 8) + (buf[3] & 0xff)) << 8) + (buf[2] & 0xff)) << 8) + (buf[1] & 0xff)) << 8) + (buf[0] & 0xff));
    }

    public static boolean RecvBool(Socket sok) throws Exception {
        int val = RecvWord(sok);
        return (val != 0);
    }

    public static float RecvFloat(Socket sok) throws Exception {
        String str = RecvString(sok);
        return Float.parseFloat(str);
    }

    public static String RecvString(Socket sok) throws Exception {
        int nSize = RecvWord(sok);

        byte[] buf = new byte[nSize];

        GenRecv(sok, buf, nSize);

        return new String(buf, "UTF-8");
    }

    public static void GenRecv(Socket sok, byte[] buf, int nLen) throws Exception {
        if (nLen > 0) {
            InputStream ins = sok.getInputStream();
            int nDone = 0;

            while (nDone < nLen) {
                // read may return fewer bytes than asked, so the loop repeats until nLen bytes
                // have arrived; each call asks for at most 32768.
                int nChunk = Math.min(nLen - nDone, 32768);

                int nRecv = ins.read(buf, nDone, nChunk);

                // End of stream (-1) or a zero-byte read before the buffer is full aborts with an
                // exception instead of returning a short buffer.
                if (nRecv <= 0) {
                    throw new Exception("Receive Error");
                }

                nDone += nRecv;
            }
        }
    }

    public static void GenSend(Socket sok, byte[] buf, int nLen) throws Exception {
        if (nLen > 0) {
            OutputStream outs = sok.getOutputStream();
            int nDone = 0;

            while (nDone < nLen) {
                int nChunk = Math.min(nLen - nDone, 32768);
                outs.write(buf, nDone, nChunk);

                nDone += nChunk;
            }

            outs.flush();
        }
    }

}
