/* Stand-in for the ad SDK's mediation privacy switches (an ad service is not rebuilt). */
package com.bytedance.sdk.openadsdk.mediation.init;

public interface IMediationPrivacyConfig {
    boolean isLimitPersonalAds();

    boolean isProgrammaticRecommend();
}
