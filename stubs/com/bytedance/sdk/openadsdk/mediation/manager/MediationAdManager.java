// Stand-in for the ad SDK, which no registry here serves: the mediation side of one ad, with the
// eCPM it was shown at (from the TTAdSdk.ECPM_PROPERTY setting) until it is destroyed.
package com.bytedance.sdk.openadsdk.mediation.manager;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import java.util.UUID;

public class MediationAdManager {
    public static final String ADN_NAME = "stub";
    public static final long CLOSE_DELAY_MILLIS = 1000;

    private final String ecpm = System.getProperty(TTAdSdk.ECPM_PROPERTY);
    private final String requestId = UUID.randomUUID().toString();
    private boolean destroyed;

    public String getRequestId() {
        return requestId;
    }

    public MediationAdEcpmInfo getShowEcpm() {
        return destroyed || ecpm == null ? null : new MediationAdEcpmInfo(ADN_NAME, ecpm, requestId);
    }

    public void destroy() {
        destroyed = true;
    }
}
