// Stand-in for the ad SDK, which no registry here serves: its constants.
package com.bytedance.sdk.openadsdk;

public final class TTAdConstant {
    public static final int VERTICAL = 1;

    private TTAdConstant() {}
}
