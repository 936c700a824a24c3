/*
 * Stand-in for the Facebook SDK 3 class of the same name: reads the app id that the Facebook SDK
 * itself takes from the manifest's meta-data.
 */
package com.facebook.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class Utility {
    private static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private Utility() {
    }

    public static String getMetadataApplicationId(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return ai.metaData == null ? null : ai.metaData.getString(APPLICATION_ID_PROPERTY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
