/* Stand-in for the ad SDK's constants (an ad service is not rebuilt). */
package com.bytedance.sdk.openadsdk;

public final class TTAdConstant {
    public static final int NETWORK_STATE_4G = 5;
    public static final int NETWORK_STATE_WIFI = 4;

    private TTAdConstant() {
    }
}
