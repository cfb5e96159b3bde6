/*
 * Loads one splash ad and shows it in a full-screen overlay on the current activity, settling a
 * promise exactly once. run stores the ad unit id on the module, settles and clears any pending
 * splashShowDone and drops the earlier ad, sizes the slot in dp from the display and asks the SDK
 * to load. Load or render failures emit onSplashAdError and reject. On render success the ad is
 * stored on the module, and a splashShowDone callback holding the promise is installed. A
 * container with an inner host view is then attached to the decor view before showSplashView.
 * The promise resolves only from onSplashAdClose, which first removes the overlay and clears the
 * module's splash fields, or from a later run.
 */
package expo.modules.gromore

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import expo.modules.kotlin.Promise
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 加载开屏广告，渲染成功后挂载全屏容器并调用 [CSJSplashAd.showSplashView]；
 * promise 在广告关闭时 resolve，失败时 reject（只结算一次）。
 */
internal class SplashRunnable(
    private val module: ExpoGroMoreModule,
    private val promise: Promise,
    private val adUnitId: String,
    private val splashOptions: Map<String, Any?>?,
    private val timeout: Int
) : Runnable {
    override fun run() {
        // Shared by every callback below, so only the first resolve or reject takes effect; a
        // failure after close, or a close after a failure, is ignored.
        val settled = AtomicBoolean(false)

        fun resolveOnce() {
            if (settled.compareAndSet(false, true)) {
                promise.resolve(null)
            }
        }

        fun rejectOnce(code: String, message: String) {
            if (settled.compareAndSet(false, true)) {
                promise.reject(code, message, null)
            }
        }

        try {
            val activity = module.appContext.activityProvider?.currentActivity
                ?: run {
                    // This early path rejects directly, before any callback exists, so the settled
                    // flag is not needed yet.
                    promise.reject("NO_ACTIVITY", "无法获取当前 Activity，请确保 App 处于前台", null)
                    return
                }

            // 装新广前结算并清空上轮悬挂的 showDone，并放下上轮广告，使其稍后的关闭不再动到本轮
            module.splashAdUnitId = adUnitId
            module.splashShowDone?.invoke()
            module.splashShowDone = null
            module.splashAd = null

            val dm = activity.resources.displayMetrics
            // Converts pixels to dp and clamps the result to at least 1; for example, 1080 px at
            // density 2.75 gives 392.7, truncated to 392 dp.
            val widthDp = (dm.widthPixels / dm.density).toInt().coerceAtLeast(1)
            val heightDp = (dm.heightPixels / dm.density).toInt().coerceAtLeast(1)

            val minimalSlot = module.splashSlotMinimalFromOptions(splashOptions)
            // A minimal slot carries only the code id; otherwise the express view size is set to
            // the full screen size in dp computed above.
            val adSlot = if (minimalSlot) {
                AdSlot.Builder()
                    .setCodeId(adUnitId)
                    .build()
            } else {
                AdSlot.Builder()
                    .setCodeId(adUnitId)
                    .setExpressViewAcceptedSize(widthDp, heightDp)
                    .build()
            }

            TTAdSdk.getAdManager().createAdNative(activity).loadSplashAd(
                adSlot,
                object : TTAdNative.CSJSplashAdListener {

                    override fun onSplashLoadSuccess(ad: CSJSplashAd) {
                        // 不在此 resolve — 等待 onSplashAdClose 时再 resolve
                    }

                    override fun onSplashLoadFail(error: CSJAdError) {
                        val code = error.code
                        // A null SDK message is replaced with fixed text, so the event and the
                        // rejection always carry a message.
                        val msg = error.msg ?: "加载失败"
                        module.sendEvent(
                            "onSplashAdError",
                            mapOf("adUnitId" to adUnitId, "code" to code, "message" to msg)
                        )
                        rejectOnce("SPLASH_LOAD_ERROR", "开屏广告加载失败[$code]: $msg")
                    }

                    override fun onSplashRenderSuccess(ad: CSJSplashAd) {
                        module.sendEvent("onSplashAdLoaded", mapOf("adUnitId" to adUnitId))
                        // The live ad is kept on the module until onSplashAdClose or a later run
                        // clears it.
                        module.splashAd = ad

                        // promise resolve 挂到 onSplashAdClose；
                        // onSplashAdClose(ad, closeType) 触发时调用 removeSplashOverlay + showDone。
                        module.splashShowDone = {
                            if (settled.compareAndSet(false, true)) {
                                // Uses the same compare-and-set as resolveOnce, so an earlier
                                // rejection blocks this resolve.
                                promise.resolve(null)
                            }
                        }

                        ad.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
                            override fun onSplashAdShow(ad: CSJSplashAd) {
                                // 广告实际显示，发送 onSplashAdShown 事件
                                val info = splashAdShownInfoToMap(ad, adUnitId)
                                // The body always starts with this runnable's adUnitId; any
                                // adUnitId key in the SDK info is skipped, so it cannot overwrite
                                // that value.
                                val body = mutableMapOf<String, Any>("adUnitId" to adUnitId)
                                info.forEach { (key, value) -> if (key != "adUnitId") body[key] = value }
                                module.sendEvent("onSplashAdShown", body)
                            }

                            override fun onSplashAdClick(ad: CSJSplashAd) {
                                module.sendEvent("onSplashAdClicked", mapOf("adUnitId" to adUnitId))
                            }

                            override fun onSplashAdClose(ad: CSJSplashAd, closeType: Int) {
                                module.sendEvent("onSplashAdClosed", mapOf("adUnitId" to adUnitId, "closeType" to closeType))
                                // A throw from this second event is swallowed, so the overlay
                                // removal and promise resolution below still run.
                                try {
                                    module.sendEvent("onSplashAdSkip", mapOf("adUnitId" to adUnitId, "closeType" to closeType))
                                } catch (_: Exception) {
                                    // 忽略发送异常
                                }
                                // A later run dropped this ad and settled its promise already.
                                if (module.splashAd !== ad) return
                                module.removeSplashOverlay()
                                module.splashAd = null
                                // The callback is read and the field cleared before it is invoked,
                                // so one installed callback runs at most once even if close fires
                                // again.
                                val done = module.splashShowDone
                                module.splashShowDone = null
                                done?.invoke()
                            }
                        })

                        // Any earlier overlay is cleared through the module before a new one is
                        // attached.
                        module.removeSplashOverlay()
                        // Prefers the window's decor view, and uses the content view if the decor
                        // view is not a ViewGroup.
                        val decorRoot = activity.window.decorView as? ViewGroup
                            ?: activity.findViewById<ViewGroup>(android.R.id.content)

                        // 最外层用 MATCH_PARENT 覆盖全屏
                        val containerLp = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        // The very large elevation and translationZ draw the white container above
                        // its siblings, and being clickable and focusable lets it take touches
                        // instead of the views beneath.
                        val adContainer = FrameLayout(activity).apply {
                            layoutParams = containerLp
                            tag = SPLASH_CONTAINER_TAG
                            setBackgroundColor(Color.WHITE)
                            elevation = 1_000_000f
                            translationZ = 1_000_000f
                            isClickable = true
                            isFocusable = true
                            fitsSystemWindows = false
                            // bringToFront() 在 addView 之后执行（见下方）。
                        }
                        val adHost = FrameLayout(activity).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                Gravity.TOP
                            )
                            fitsSystemWindows = false
                        }
                        adContainer.addView(adHost)
                        decorRoot.addView(adContainer)
                        // attach 之后将 adContainer 提升至 Z 序最顶层。
                        adContainer.bringToFront()
                        module.splashOverlay = adContainer

                        // The SDK renders into the inner host rather than the container, so the
                        // container keeps its background and z-order settings.
                        ad.showSplashView(adHost)
                        // post 阶段再次设置尺寸，并 requestLayout + bringToFront。
                        adContainer.post {
                            // Runs after the pending view work on the container's queue. Layout
                            // params are reset to full size, and the container is raised again so
                            // it stays last among the decor view's children.
                            adContainer.layoutParams = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            adHost.layoutParams = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                Gravity.TOP
                            )
                            adContainer.requestLayout()
                            adContainer.bringToFront()
                        }
                    }

                    override fun onSplashRenderFail(ad: CSJSplashAd, error: CSJAdError) {
                        val code = error.code
                        val msg = error.msg ?: "渲染失败"
                        module.sendEvent(
                            "onSplashAdError",
                            mapOf("adUnitId" to adUnitId, "code" to code, "message" to msg)
                        )
                        // Render failure follows the same event-then-reject path as load failure,
                        // with its own error code.
                        rejectOnce("SPLASH_RENDER_ERROR", "开屏广告渲染失败[$code]: $msg")
                    }
                },
                timeout
            )
        } catch (e: Exception) {
            // Exceptions thrown synchronously in run go through rejectOnce, so they are dropped if
            // a callback has already settled the promise.
            rejectOnce("SPLASH_ERROR", "开屏广告异常：${e.message}")
        }
    }
}
