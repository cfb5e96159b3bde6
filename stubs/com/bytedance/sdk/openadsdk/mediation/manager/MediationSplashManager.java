/* Stand-in for the ad SDK's mediation view of a splash ad (an ad service is not rebuilt). */
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationSplashManager {
    MediationAdEcpmInfo getShowEcpm();
}
