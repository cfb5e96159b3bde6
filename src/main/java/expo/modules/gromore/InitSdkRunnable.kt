/*
 * Starts the ad SDK once and reports the result through an Expo promise. run first checks, under
 * the module's initSdkLock, whether the module flag or the SDK already reports readiness, and if
 * so resolves at once with alreadyInitialized. Otherwise it builds a TTAdConfig from the
 * application context, the app label, the privacy options and the theme, then calls init followed
 * by start. The start callbacks set sdkInitSucceeded under the same lock and settle the promise on
 * the module's main handler. An exception thrown while run executes becomes an INIT_ERROR
 * rejection.
 */
package expo.modules.gromore

import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import expo.modules.kotlin.Promise

/**
 * 执行 [TTAdSdk.init] / [TTAdSdk.start]，并通过 promise 返回初始化结果。
 */
internal class InitSdkRunnable(
    private val module: ExpoGroMoreModule,
    private val promise: Promise,
    private val initOptions: Map<String, Any?>,
    private val appId: String,
    private val debug: Boolean
) : Runnable {
    override fun run() {
        try {
            synchronized(module.initSdkLock) {
                // Any one of three sources counts as initialized: the module's own flag set in
                // success below, or either of the SDK's readiness queries.
                if (module.sdkInitSucceeded || TTAdSdk.isSdkReady() || TTAdSdk.isInitSuccess()) {
                    promise.resolve(
                        mapOf(
                            "success" to true,
                            "sdkVersion" to "7.6.1.1",
                            "alreadyInitialized" to true
                        )
                    )
                    return
                }
            }

            // Without a React context there is nothing to start against, so the promise is
            // rejected and run returns early.
            val context = module.appContext.reactContext
                ?: run {
                    promise.reject("INIT_ERROR", "无法获取 Android Context", null)
                    return
                }

            val appContext = context.applicationContext
            // Uses the readable app label, and falls back to the package name if the lookup
            // throws.
            val appName = try {
                appContext.packageManager
                    .getApplicationInfo(appContext.packageName, 0)
                    .let { info -> appContext.packageManager.getApplicationLabel(info).toString() }
            } catch (_: Exception) {
                appContext.packageName
            }

            val privacy = nestedMap(initOptions, "privacy")
            val themeStatus = module.themeStatusFromInit(initOptions)
            // The privacy sub-map of the options is turned into the controller whose switches the
            // SDK will query.
            val customController = module.buildPrivacyController(privacy)

            val config = TTAdConfig.Builder()
                .appId(appId)
                .appName(appName)
                .useMediation(true)
                .supportMultiProcess(false)
                .debug(debug)
                .themeStatus(themeStatus)
                .customController(customController)
                .build()

            val ok = TTAdSdk.init(appContext, config)
            // A false return rejects immediately; start is only called after init reports true.
            if (!ok) {
                promise.reject("INIT_ERROR", "TTAdSdk.init 返回 false", null)
            } else {
                TTAdSdk.start(object : TTAdSdk.Callback {
                    override fun success() {
                        synchronized(module.initSdkLock) {
                            module.sdkInitSucceeded = true
                        }
                        // Resolution is posted to the main handler. The sdkVersion sent is the
                        // same fixed string as on the already-initialized path, but without the
                        // alreadyInitialized key.
                        module.mainHandler.post {
                            promise.resolve(
                                mapOf(
                                    "success" to true,
                                    "sdkVersion" to "7.6.1.1"
                                )
                            )
                        }
                    }

                    override fun fail(errCode: Int, msg: String) {
                        module.mainHandler.post {
                            promise.reject("INIT_FAILED", "SDK 初始化失败[$errCode]: $msg", null)
                        }
                    }
                })
            }
        } catch (e: Exception) {
            promise.reject("INIT_ERROR", "SDK 初始化异常：${e.message}", e)
        }
    }
}
