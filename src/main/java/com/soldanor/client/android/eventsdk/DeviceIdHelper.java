/*
 * Picks the device id: the cached id if there is one, otherwise an id loaded through
 * DeviceIdRetriever. Ids found in nonUniqueIds are rejected without regard to case, the rest pass
 * through ContentUtils.sanitizeId, and when nothing is left a "medio-anon-" id built from the
 * anonymous id is returned.
 */
package com.soldanor.client.android.eventsdk;

public final class DeviceIdHelper {

    private static final String[] nonUniqueIds = {"0123456789ABCDEF", "0123456789ABCDE", "9774d56d682e549c"};

    private DeviceIdRetriever deviceIdRetriever;

    DeviceIdHelper(DeviceIdRetriever deviceIdRetriever) {
        this.deviceIdRetriever = deviceIdRetriever;
    }

    public final String getDeviceId() {
        String deviceId = DeviceIdRetriever.getCachedDeviceId();
        if (deviceId == null) {
            deviceIdRetriever.loadDeviceId();
            deviceId = deviceIdRetriever.getDeviceId();
        }
        if (deviceId != null) {
            for (String invalidId : nonUniqueIds) {
                if (invalidId.equalsIgnoreCase(deviceId)) {
                    deviceId = null;
                    break;
                }
            }
            // If sanitizeId yields null, the anonymous fallback below is used.
            deviceId = ContentUtils.sanitizeId(deviceId);
        }
        if (deviceId == null) {
            deviceId = "medio-anon-" + deviceIdRetriever.getAnonymousId();
        }
        return deviceId;
    }

}
