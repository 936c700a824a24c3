/*
 * Holds static identity strings for the SDK: the platform name, a name-and-version label, and an
 * HTTP user agent built from the device's build fields at class load.
 */
package com.soldanor.client.android.eventsdk.globals;

import android.os.Build;

public final class Constants {

    private Constants() {
    }

    public enum UniqueIdType {
        user_id, anon_id, device_imei, android_id, ios_identifier_for_advertising, device_id, msisdn, device_imsi;
    }

    /**
     * Not final, but SDK_NAME_VERSION concatenates it once during class initialization, so a later
     * change does not reach that label.
     */
    public static String PLATFORM = "android";

    public static final String SDK_NAME_VERSION = "MedioEvent 3.15.121137.3 " + PLATFORM;

    public static final String USER_AGENT = "Spitfire/3.15.121137.3 (Android " + Build.VERSION.RELEASE + "; Build/" + Build.DISPLAY + ")";
}
