/*
 * Gathers static helpers for hashing, host lookup, two-digit formatting, view visibility and EPG
 * date labels. The hash helpers return lowercase hex strings and give null instead of throwing.
 * preparePwd chains toSHA1 twice to combine a password with a session value. The visibility
 * helpers change a view only when its current state differs, and getEPGDate picks a month name
 * from a string-array resource by a 1-based month number.
 */
package com.priletra.android.tools;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.DatePicker;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Priletra {
	public static final String UTF8 = "UTF-8";
	public static final String MD5 = "MD5";
	public static final String SHA1 = "SHA-1";

	public static final String EMPTY_STRING = "";

	@Deprecated
	public static String getMD5Encode(final String pass) {
		// Builds lowercase hex with leading zeros padded by hand, e.g. byte 0x0a becomes 0a; any
		// exception leaves result null.
		String result = null;

		try {
			final byte[] bytesOfPassword = pass.getBytes(UTF8);

			MessageDigest rawMD5;
			rawMD5 = MessageDigest.getInstance(MD5);
			final byte[] digest = rawMD5.digest(bytesOfPassword);

			final StringBuilder stringBuilder = new StringBuilder();

			for (final byte item : digest) {
				if ((item & 0xff) < 0x10) {
					stringBuilder.append('0');
				}

				stringBuilder.append(Integer.toHexString(item & 0xff));
			}

			result = stringBuilder.toString();

		} catch (final Exception e) {
		}

		return result;
	}

	public static String toSHA1(final byte[] convertme) {
		String result = null;

		try {
			final MessageDigest sha1Digest = MessageDigest.getInstance(SHA1);
			final byte[] digest = sha1Digest.digest(convertme);
			result = byteToHex(digest);

		} catch (final NoSuchAlgorithmException e) {
			Util.log("Priletra -> toSHA1 : Exception: " + e.toString());
		}

		return result;
	}

	private static String byteToHex(final byte[] hash) {
		final Formatter formatter = new Formatter();

		for (final byte b : hash) {
			// %02x on a byte prints two digits even for negative values, because Formatter treats
			// a byte argument as unsigned, so a SHA-1 digest always yields 40 characters.
			formatter.format("%02x", b);
		}

		final String result = formatter.toString();
		formatter.close();

		return result;
	}

	public static String preparePwd(final String pwd, final String ses) {
		String result = null;

		if (pwd != null && ses != null) {
			String pwdSHA1 = null;

			try {
				// Computes SHA1(upper(SHA1(pwd)) + upper(ses)): the inner hex and the session text
				// are uppercased, and the outer hash comes back as lowercase hex. The result is
				// null when either input is null.
				pwdSHA1 = toSHA1(pwd.getBytes(UTF8));
			} catch (final UnsupportedEncodingException e) {
				Util.log("Priletra -> preparePwd : Exception: " + e.toString());
			}

			if (pwdSHA1 != null) {
				pwdSHA1 = pwdSHA1.toUpperCase(Locale.US);
				final String sesSHA1 = ses.toUpperCase(Locale.US);

				try {
					result = toSHA1((pwdSHA1 + sesSHA1).getBytes(UTF8));
				} catch (final UnsupportedEncodingException e) {
					Util.log("Priletra -> preparePass : Exception: " + e.toString());
				}
			}
		}

		return result;
	}

	public static String resolveIp(final String host) {
		String result = null;

		if (host != null) {
			try {
				final InetAddress address = InetAddress.getByName(host);
				// getByName may need a name lookup; only UnknownHostException is caught, and it
				// becomes a null result.
				result = address.getHostAddress();
			} catch (final UnknownHostException e) {
				Util.log("can not resolveIp : " + host + " " + e.toString());
			}
		}

		return result;
	}

	public static String Format02(final int i) {
		// Pads values below 10 with one zero, e.g. 7 gives 07 and 12 stays 12.
		return (i < 10) ? "0" + String.valueOf(i) : String.valueOf(i);
	}

	public static StringBuilder Format02StrBuilder(final int i) {
		return (i < 10) ? new StringBuilder().append('0').append(i) : new StringBuilder().append(i);
	}

	public static void show(final View view, final boolean bShow) {
		if (view != null) {
			final int nVis = view.getVisibility();

			// Only toggles between GONE and VISIBLE; an INVISIBLE view is left as it is in both
			// directions.
			if (bShow && nVis == View.GONE) {
				view.setVisibility(View.VISIBLE);
			} else if (!bShow && nVis == View.VISIBLE) {
				view.setVisibility(View.GONE);
			}
		}
	}

	public static void show(View view) {
		if (view != null) {
			final int nVis = view.getVisibility();

			if (nVis == View.GONE) {
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	public static void hide(View view) {
		if (view != null) {
			final int nVis = view.getVisibility();
			if (nVis == View.VISIBLE) {
				view.setVisibility(View.GONE);
			}
		}
	}

	public static void invisible(final View view) {
		if (view != null) {
			final int nVis = view.getVisibility();

			if (nVis != View.INVISIBLE) {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	/** @param hasDay if true then dd mm else mm dd */
	public static String getEPGDate(Activity context, long time, int monthArrId, boolean hasDay) {
		String date;
		Resources res = Util.getResources(context);
		if (res == null) {
			return "";
		}

		final String[] monthSet = res.getStringArray(monthArrId);
		int cMonth;
		int cDay;
		// A time of 0 means today from the device calendar. Calendar.MONTH is 0-based, hence the
		// +1, so both branches give a 1-based month.
		if (time == 0) {
			GregorianCalendar cTime = new GregorianCalendar();
			cMonth = cTime.get(GregorianCalendar.MONTH) + 1;
			cDay = cTime.get(GregorianCalendar.DAY_OF_MONTH);
		} else {
			cMonth = Time.GetMonth64(time);
			cDay = Time.GetDay64(time);
		}

		try {
			// A month outside 1..monthSet.length throws here and yields an empty label. For
			// example, month 3 and day 5 with hasDay give 5 followed by a space and monthSet[2].
			String monthLabel = monthSet[cMonth - 1];
			date = (hasDay) ? (cDay + " " + monthLabel) : (monthLabel + " " + cDay);
		} catch (Exception e) {
			Util.log("problem in getEPGDate: " + e.toString());
			date = "";
		}

		return date;
	}

	public static void setup(Activity context, DatePicker date, int monthArrId) {
		Util.removeYearField(context, date);
		Util.changeMonthLanguage(context, date, monthArrId);
	}

}
