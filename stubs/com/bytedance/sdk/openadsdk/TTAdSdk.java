// Stand-in for the ad SDK, which no registry here serves: its entry point.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    /** The eCPM every ad carries (the raw value, yuan times 100000); none when this is unset. */
    public static final String ECPM_PROPERTY = "stub.ad.ecpm";

    private TTAdSdk() {}

    /**
     * This is a fixed string here, not the SDK's real version.
     */
    public static String getSDKVersion() {
        return "stub-1.0";
    }

    public static TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
