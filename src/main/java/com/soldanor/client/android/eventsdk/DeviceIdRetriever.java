package com.soldanor.client.android.eventsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads the identifiers of this device. Each one is null where the device has none or refuses it.
 */
class DeviceIdRetriever {

	private static final boolean debugLogging = Log.isLoggable("DeviceIdRetriever", Log.DEBUG);

	private static final String KEY_ANON_ID = "anonId";

	/** The application context of the last retriever made; the static getters read it. */
	private static Context s_context;

	/** The device id found by {@link #loadDeviceId()}, kept for the process. */
	private static String s_deviceId;

	private final Context context;

	DeviceIdRetriever(Context context) {
		this.context = context == null ? null : context.getApplicationContext();
		if (this.context != null) {
			s_context = this.context;
		}
	}

	/** A random id made on the first call and kept in the SDK's preferences afterwards. */
	synchronized String getAnonymousId() {
		if (context == null) {
			return null;
		}
		String anonId = ContentUtils.prefs(context).getString(KEY_ANON_ID, null);
		if (anonId == null) {
			anonId = UUID.randomUUID().toString();
			ContentUtils.prefs(context).edit().putString(KEY_ANON_ID, anonId).commit();
		}
		return anonId;
	}

	/** ODIN-1: the lower-case hex SHA-1 of the Android id. */
	String getOdin() {
		String androidId = getAndroidId();
		if (androidId == null) {
			return null;
		}
		return ContentUtils.hexDigest("SHA-1", androidId.getBytes(StandardCharsets.ISO_8859_1));
	}

	@SuppressLint("HardwareIds")
	String getMacAddress() {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
			return info == null ? null : info.getMacAddress();
		} catch (RuntimeException e) {
			return null;
		}
	}

	@SuppressLint({"HardwareIds", "MissingPermission"})
	String getImei() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getDeviceId();
		} catch (RuntimeException e) {
			// A SecurityException where the app may not read it
			if (debugLogging) {
				Log.d("DeviceIdRetriever", "no IMEI: " + e.getMessage());
			}
			return null;
		}
	}

	@SuppressLint("HardwareIds")
	static String getAndroidId() {
		Context context = s_context;
		return context == null ? null
				: Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@SuppressWarnings("deprecation")
	static String getSerial() {
		String serial = Build.SERIAL;
		return (serial == null || Build.UNKNOWN.equals(serial)) ? null : serial;
	}

	static String getCachedDeviceId() {
		return s_deviceId;
	}

	/** Finds the device id: the IMEI, else the Android id, else the serial number. */
	void loadDeviceId() {
		String id = getImei();
		if (id == null || id.length() == 0) {
			id = getAndroidId();
		}
		if (id == null || id.length() == 0) {
			id = getSerial();
		}
		s_deviceId = id;
	}

	String getDeviceId() {
		return s_deviceId;
	}
}
