/*
 * Passes fixed privacy switches into the ad SDK. Each TTCustomController query returns the boolean
 * captured at construction, so the SDK sees one unchanging set of answers for the life of the
 * instance.
 */
package expo.modules.gromore

import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig

/** GroMore 隐私开关控制器 */
internal class PrivacyController(
    private val loc: Boolean,
    private val phone: Boolean,
    private val wifi: Boolean,
    private val write: Boolean,
    private val androidId: Boolean,
    private val limitPersonal: Boolean,
    private val programmatic: Boolean
) : TTCustomController() {
    override fun isCanUseLocation(): Boolean = loc
    override fun isCanUsePhoneState(): Boolean = phone
    override fun isCanUseWifiState(): Boolean = wifi
    override fun isCanUseWriteExternal(): Boolean = write
    override fun isCanUseAndroidId(): Boolean = androidId
    /**
     * A new MediationPrivacyConfig is built on every call, but both of its answers read this
     * controller's constructor flags, so repeated calls agree.
     */
    override fun getMediationPrivacyConfig(): IMediationPrivacyConfig =
        object : MediationPrivacyConfig() {
            override fun isLimitPersonalAds(): Boolean = limitPersonal
            override fun isProgrammaticRecommend(): Boolean = programmatic
        }
}
