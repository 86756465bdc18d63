// Stand-in for the ad SDK, which no registry here serves: the eCPM an ad was shown at.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationAdEcpmInfo {
    private final String sdkName;
    private final String ecpm;
    private final String requestId;

    MediationAdEcpmInfo(String sdkName, String ecpm, String requestId) {
        this.sdkName = sdkName;
        this.ecpm = ecpm;
        this.requestId = requestId;
    }

    public String getSdkName() {
        return sdkName;
    }

    public String getCustomSdkName() {
        return null;
    }

    public String getEcpm() {
        return ecpm;
    }

    public String getRequestId() {
        return requestId;
    }
}
