// Stand-in for Google Mobile Ads' AdRequest (an ad service that can't be had here): carries the test devices
// the app names to the AdView stand-in.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    private final Set<String> m_testDevices;

    private AdRequest(Set<String> testDevices) {
        m_testDevices = testDevices;
    }

    public boolean isTestDevice(String deviceId) {
        return m_testDevices.contains(deviceId);
    }

    public static final class Builder {
        private final Set<String> m_testDevices = new HashSet<String>();

        public Builder addTestDevice(String deviceId) {
            m_testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashSet<String>(m_testDevices));
        }
    }
}
