package com.soldanor.client.android.eventsdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Further event calls: impressions of content items, and the device identifiers and external
 * (advertising) ids that a flush sends. Those ids go as an event, so they travel in the batch of
 * the flush that set them.
 */
public final class MedioEventExtras {

    static final String IMPRESSION_EVENT = "com.soldanor.client.event.impression";
    static final String DEVICE_IDS_EVENT = "com.soldanor.client.event.deviceIdentifiers";

    private final Map<String, String> externalIds = new LinkedHashMap<String, String>();

    MedioEventExtras() {
    }

    /** Sets an external id (an advertising id, by its type); it is sent with the device identifiers. */
    public synchronized void setExternalId(String key, String value) {
        if (key != null) {
            externalIds.put(key, value);
        }
    }

    /**
     * Logs the given device identifiers, with the external ids, as one event; null ids are left
     * out, and nothing is logged when no id is left.
     */
    public static void setDeviceIdentifiers(String odin, String openUdid, String mac, DeviceIds ids) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        put(params, EventAPI.DEVICEID_ODIN, odin);
        put(params, EventAPI.DEVICEID_OPEN_UDID, openUdid);
        put(params, EventAPI.DEVICEID_MAC, mac);
        if (ids != null) {
            put(params, EventAPI.DEVICEID_ANDROID_ID, ids.androidId);
            put(params, EventAPI.DEVICEID_IMEI, ids.imei);
            put(params, EventAPI.DEVICEID_SERIAL, ids.serial);
        }
        MedioEventExtras extras = EventAPI.extras();
        synchronized (extras) {
            for (Map.Entry<String, String> id : extras.externalIds.entrySet()) {
                put(params, id.getKey(), id.getValue());
            }
        }
        if (!params.isEmpty()) {
            EventAPI.logInternalEvent(DEVICE_IDS_EVENT, null, params);
        }
    }

    /**
     * Logs an impression of a content item.
     *
     * @return true when the event was logged
     */
    public boolean logImpression(String id, String type, String requestId, ImpressionOptions options) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        put(params, "itemId", id);
        put(params, "itemType", type);
        put(params, "requestId", requestId);
        if (options != null) {
            put(params, "placementId", options.placementId);
            put(params, "presentation", options.presentation);
        }
        return EventAPI.logInternalEvent(IMPRESSION_EVENT, null, params);
    }

    private static void put(Map<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /** The device identifiers beside odin, open udid and mac address. */
    public static final class DeviceIds {
        private String androidId;
        private String imei;
        private String serial;

        public void setAndroidId(String androidId) {
            this.androidId = androidId;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }
    }

    /** Where and how a content item was shown. */
    public static final class ImpressionOptions {
        private String placementId;
        private String presentation;

        public void setPlacementId(String placementId) {
            this.placementId = placementId;
        }

        public void setPresentation(String presentation) {
            this.presentation = presentation;
        }
    }
}
