package com.soldanor.client.android.eventsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Helpers shared by the event SDK's packages: the SDK's kept values (user id, first launch,
 * referrer, install tracking), device and network facts, and the id and string encodings.
 */
public final class ContentUtils {

	private static final boolean debugLogging = Log.isLoggable("ContentUtils", Log.DEBUG);

	static final String PREFS_NAME = "com.soldanor.client.android.eventsdk";
	private static final String KEY_USER_ID = "medioUserId";
	private static final String KEY_FIRST_LAUNCH = "firstLaunch";
	private static final String KEY_REFERRER = "referrer";
	private static final String KEY_INSTALL_TRACKED = "installTracked";

	/** Phone numbers as people write them: digits, spaces, '+', '-', '.', '(' and ')'. */
	private static final Pattern phonePattern = Pattern.compile("^\\+?[0-9 ().\\-]*[0-9][0-9 ().\\-]*$");

	private ContentUtils() {
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The user id the user service gave this device, kept from an earlier fetch, or null. */
	public static String getStoredUserId(Context context) {
		return context == null ? null : prefs(context).getString(KEY_USER_ID, null);
	}

	public static void storeUserId(Context context, String userId) {
		prefs(context).edit().putString(KEY_USER_ID, userId).commit();
	}

	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			if (debugLogging) {
				Log.d("ContentUtils", "package not found: " + e.getMessage());
			}
			return null;
		}
	}

	/** True until {@link #setFirstLaunch(Context, boolean)} clears it after the first configure. */
	public static boolean isFirstLaunch(Context context) {
		return prefs(context).getBoolean(KEY_FIRST_LAUNCH, true);
	}

	public static void setFirstLaunch(Context context, boolean firstLaunch) {
		prefs(context).edit().putBoolean(KEY_FIRST_LAUNCH, firstLaunch).commit();
	}

	/** The active network, or null when none is known or the app may not ask. */
	public static NetworkInfo getActiveNetworkInfo(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm == null ? null : cm.getActiveNetworkInfo();
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The MCC+MNC of the network operator, or null when unknown. */
	public static String getOperatorCode(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String code = tm == null ? null : tm.getNetworkOperator();
			return (code == null || code.length() == 0) ? null : code;
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The install referrer kept until the next flush logs it, or null. */
	public static String getReferrer(Context context) {
		return prefs(context).getString(KEY_REFERRER, null);
	}

	/** Keeps the referrer; null removes it. */
	public static void setReferrer(Context context, String referrer) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (referrer == null) {
			editor.remove(KEY_REFERRER);
		} else {
			editor.putString(KEY_REFERRER, referrer);
		}
		editor.commit();
	}

	/** True until the install-tracking server has been told of this install. */
	public static boolean shouldTrackInstall(Context context) {
		return !prefs(context).getBoolean(KEY_INSTALL_TRACKED, false);
	}

	/** Marks this install as told to the install-tracking server; called once it succeeded. */
	public static void setInstallTracked(Context context) {
		prefs(context).edit().putBoolean(KEY_INSTALL_TRACKED, true).commit();
	}

	/**
	 * An identifier fit to travel in an event line or header: trimmed, with tabs and line breaks
	 * removed; null for null or an empty result.
	 */
	public static String sanitize(String value) {
		if (value == null) {
			return null;
		}
		String s = value.replaceAll("[\\t\\r\\n]", "").trim();
		return s.length() == 0 ? null : s;
	}

	/**
	 * A hardware device id in one form: lower case, only letters, digits and '-' kept. Null when
	 * nothing is left or only zeros are (a device without a real id).
	 */
	public static String sanitizeId(String deviceId) {
		if (deviceId == null) {
			return null;
		}
		String s = deviceId.replaceAll("[^A-Za-z0-9-]", "").toLowerCase(Locale.US);
		return (s.length() == 0 || s.matches("[0-]*")) ? null : s;
	}

	/**
	 * Percent-encodes the value as UTF-8 (a space is "%20", never "+"), so it can go in a URL
	 * query, a header or a file name. Null stays null.
	 */
	public static String encode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/** The WebView user agent of this device, else the JVM's http.agent. */
	public static String getBrowserUserAgent(Context context) {
		try {
			return WebSettings.getDefaultUserAgent(context);
		} catch (RuntimeException e) {
			return System.getProperty("http.agent");
		}
	}

	/**
	 * The invitee id of a phone number, as the SMS invite sends it: the digits, with a leading '+'
	 * kept, everything else dropped ("+1 (555) 010-2000" gives "+15550102000"). A value that
	 * holds no digits is returned unchanged. Applying it twice gives the same id.
	 */
	public static String formatInviteeId(String phoneNumber) {
		if (phoneNumber == null) {
			return null;
		}
		String s = phoneNumber.trim();
		String digits = s.replaceAll("[^0-9]", "");
		if (digits.length() == 0) {
			return phoneNumber;
		}
		return (s.startsWith("+") ? "+" : "") + digits;
	}

	/**
	 * The contact id of an address: the invite service's contactId of every invite made for that
	 * contact, whatever channel sent it. It is the lower-case hex SHA-256 of the UTF-8 bytes of
	 * the address's canonical form, found thus:
	 * <ol>
	 * <li>the value is percent-decoded as UTF-8 ('+' stays '+'; a value that does not decode is
	 * kept), trimmed and lower-cased;</li>
	 * <li>if it is a phone number (only digits, spaces, '+', '-', '.', '(' and ')', with at least
	 * one digit), it is then {@link #formatInviteeId(String)}.</li>
	 * </ol>
	 * So the address as a contact list holds it and the invitee id the controllers send for it
	 * hash alike: an e-mail address and its {@link #encode(String)} (e-mail invite), a phone
	 * number and its {@link #formatInviteeId(String)} (SMS invite), a Twitter screen name and its
	 * {@link #encode(String)} (Twitter invite). The invite service makes an invite's contactId as
	 * {@code hash(inviteeId)}. Null gives null.
	 */
	public static String hash(String address) {
		if (address == null) {
			return null;
		}
		String s = address;
		try {
			s = URLDecoder.decode(address.replace("+", "%2B"), "UTF-8");
		} catch (IllegalArgumentException e) {
			// not percent-encoded: kept as it is
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always there
		}
		s = s.trim().toLowerCase(Locale.US);
		if (phonePattern.matcher(s).matches()) {
			s = formatInviteeId(s);
		}
		try {
			return hexDigest("SHA-256", s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The lower-case hex digest of the bytes with the algorithm ("SHA-256", "SHA-1"). */
	static String hexDigest(String algorithm, byte[] bytes) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
