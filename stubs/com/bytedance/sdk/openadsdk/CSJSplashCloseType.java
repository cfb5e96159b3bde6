/* Stand-in for the ad SDK's splash close reasons (an ad service is not rebuilt). */
package com.bytedance.sdk.openadsdk;

public final class CSJSplashCloseType {
    public static final int CLICK_SKIP = 1;

    private CSJSplashCloseType() {
    }
}
