/*
 * Connects a JavaScript app to the ByteDance open ad SDK (GroMore mediation) as an Expo module
 * that exports SDK start-up, splash ads and reward video ads. Each exported function posts its
 * work to the main looper and answers with a map holding a numeric code and a message, while ad
 * lifecycle steps are also reported as module events. A splash show adds a tagged full-screen
 * FrameLayout to the window's decor view, renders the ad into it, and holds the promise until
 * close, skip, timeout or error. Reward video works in two steps: a load stores the ad and reward
 * defaults, and a show for the same ad unit id resolves on close with the reward state gathered
 * while the ad ran.
 */
/*
 * Converts between loose key-value maps and ad SDK objects. Reward-video load options are copied
 * onto an AdSlot.Builder, and extra echoes are normalized into maps or text. For a shown splash
 * ad, the ad unit id, the ECPM fields and the media extras are flattened into one string map. That
 * map can then be rendered as log text using the same ECPM key names.
 */
package expo.modules.gromore

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.CSJSplashCloseType
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Returns null when the map is null, the key is missing or the value is not a Map. The inner
 * types are not checked.
 */
internal fun nestedMap(map: Map<String, Any?>?, key: String): Map<String, Any?>? =
  map?.get(key) as? Map<String, Any?>

/**
 * Only a real Boolean counts. A string "true" or the number 1 yields the fallback.
 */
internal fun boolKey(map: Map<String, Any?>?, key: String, fallback: Boolean): Boolean =
  when (val v = map?.get(key)) {
    is Boolean -> v
    else -> fallback
  }

private fun flattenExtraJsonObject(map: Map<*, *>): JSONObject {
  val inner = JSONObject()
  for ((key, value) in map) {
    // Entries with null keys are dropped. Other keys go through toString, so keys 1 and "1"
    // collide and the later one wins.
    val keyStr = key?.toString() ?: continue
    // Nested maps or lists are stored as their toString text, so the JSON is one level deep.
    when (value) {
      null -> inner.put(keyStr, JSONObject.NULL)
      is String -> inner.put(keyStr, value)
      is Number -> inner.put(keyStr, value)
      is Boolean -> inner.put(keyStr, value)
      else -> inner.put(keyStr, value.toString())
    }
  }
  return inner
}

internal fun applyRewardVideoLoadOptions(builder: AdSlot.Builder, opts: Map<String, Any?>?) {
  if (opts == null) return
  val userId = opts["userId"] as? String
  if (!userId.isNullOrEmpty()) {
    builder.setUserID(userId)
  }
  // A String is passed through unless it is empty. A Map becomes JSON text, e.g. a=1, b=null gives
  // {"a":1,"b":null}. Any other type leaves media extra unset.
  when (val extra = opts["extra"]) {
    is String -> if (extra.isNotEmpty()) builder.setMediaExtra(extra)
    is Map<*, *> -> {
      // If serialization throws, media extra is left unset.
      try {
        builder.setMediaExtra(flattenExtraJsonObject(extra).toString())
      } catch (_: Exception) {
      }
    }
  }
}

/**
 * Blank or null input gives null. Text that parses as a JSON object becomes a map, while other
 * text is returned untrimmed as given. A Map is copied with string keys, and anything else becomes
 * its toString.
 */
internal fun normalizeRewardExtraEcho(raw: Any?): Any? {
  if (raw == null) return null
  if (raw is String) {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    return try {
      val obj = JSONObject(trimmed)
      val map = mutableMapOf<String, Any>()
      // Values are kept as JSONObject returns them, so nested objects stay JSONObject and JSON
      // null stays JSONObject.NULL.
      obj.keys().forEach { k -> map[k] = obj.get(k) }
      map
    } catch (_: Exception) {
      raw
    }
  }
  if (raw is Map<*, *>) {
    val map = mutableMapOf<String, Any>()
    raw.forEach { (k, v) -> map[k.toString()] = v as Any }
    return HashMap(map)
  }
  return raw.toString()
}

/** 过滤掉 null/空串 */
private fun MutableMap<String, String>.putIfPresent(key: String, value: String?) {
  // Values are stored trimmed, so an absent key means the field was null or blank.
  val v = value?.trim()
  if (!v.isNullOrEmpty()) {
    this[key] = v
  }
}

private fun ecpmInfoToMap(item: MediationAdEcpmInfo): Map<String, String> {
  val map = mutableMapOf<String, String>()
  map.putIfPresent("sdkName", item.sdkName)
  map.putIfPresent("customSdkName", item.customSdkName)
  map.putIfPresent("slotId", item.slotId)
  map.putIfPresent("ecpm", item.ecpm)
  // Written unconditionally, so this key is present even when every other field is missing.
  map["reqBiddingType"] = item.reqBiddingType.toString()
  map.putIfPresent("errorMsg", item.errorMsg)
  map.putIfPresent("requestId", item.requestId)
  map.putIfPresent("ritType", item.ritType)
  map.putIfPresent("abTestId", item.abTestId)
  map.putIfPresent("scenarioId", item.scenarioId)
  map.putIfPresent("segmentId", item.segmentId)
  map.putIfPresent("channel", item.channel)
  map.putIfPresent("subChannel", item.subChannel)
  map.putIfPresent("levelTag", item.levelTag)
  map.putIfPresent("subRitType", item.subRitType)
  map.putIfPresent("discount", item.discount)
  // The "customData." prefix keeps these keys apart from the fixed ECPM keys. Blank values are
  // dropped.
  item.customData?.forEach { (k, v) ->
    if (v.isNotBlank()) {
      map["customData.$k"] = v
    }
  }
  return map
}

internal const val SPLASH_CONTAINER_TAG = "splash_ad_container"
private const val TAG = "ExpoGroMore"

/** 开发日志：此构建中不输出 */
private fun ExpoGroMoreDevLog(priority: Int = Log.DEBUG, message: () -> String) {
}

private fun appendMediaExtraFromSplash(splashAd: CSJSplashAd, out: MutableMap<String, String>) {
  try {
    // Keys get a "media." prefix, and only non-blank string forms are kept. A failure midway keeps
    // the entries already added.
    splashAd.mediaExtraInfo?.forEach { (k, v) ->
      if (v != null) {
        val s = v.toString().trim()
        if (s.isNotEmpty()) {
          out["media.$k"] = s
        }
      }
    }
  } catch (_: Exception) {
  }
}

private fun appendShowEcpmFromSplash(splashAd: CSJSplashAd, out: MutableMap<String, String>) {
  try {
    // Any Throwable while reading ECPM leaves the map without ECPM keys.
    val info = splashAd.mediationManager?.showEcpm
    if (info != null) {
      out.putAll(ecpmInfoToMap(info))
    }
  } catch (_: Throwable) {
  }
}

/** 开屏回调数据：adUnitId + show 之后的 ECPM + MediaExtra。 */
internal fun splashAdShownInfoToMap(splashAd: CSJSplashAd, adUnitId: String): Map<String, String> {
  val map = mutableMapOf<String, String>()
  map["adUnitId"] = adUnitId
  // The three sources write disjoint keys (a fixed name, the ECPM keys, and "media."-prefixed
  // keys), so no step overwrites another.
  appendShowEcpmFromSplash(splashAd, map)
  appendMediaExtraFromSplash(splashAd, map)
  return map
}

/** 将开屏 ECPM 信息格式化为日志文本 */
private fun formatSplashEcpmLog(info: Map<String, String>): String {
  // If neither sdkName nor slotId is present, no ECPM was collected and only the fixed hint is
  // returned.
  if (!info.containsKey("sdkName") && !info.containsKey("slotId")) {
    return "EcpmInfo: 未获取到（须在 onSplashAdShow 之后；请使用 GroMore 聚合开屏代码位）"
  }
  val sb = StringBuilder()
  sb.append("EcpmInfo:\n")
  listOf(
    "sdkName",
    "customSdkName",
    "slotId",
    "ecpm",
    "reqBiddingType",
    "errorMsg",
    "requestId",
    "ritType",
    "abTestId",
    "scenarioId",
    "segmentId",
    "channel",
    "subChannel",
    "levelTag",
    "subRitType",
    "discount"
  ).forEach { k ->
    info[k]?.let { v ->
      sb.appendLine("  $k: $v")
    }
  }
  // Sorting by key makes the prefixed lines appear in a stable order.
  info.entries.filter { it.key.startsWith("customData.") }
    .sortedBy { it.key }
    .forEach { (k, v) -> sb.appendLine("  $k: $v") }
  info.entries.filter { it.key.startsWith("media.") }
    .sortedBy { it.key }
    .forEach { (k, v) -> sb.appendLine("  $k: $v") }
  info["adUnitId"]?.let { sb.appendLine("  adUnitId: $it") }
  // A missing, empty or exactly "0" ecpm adds the hint, while "0.00" does not.
  if (info["ecpm"].isNullOrEmpty() || info["ecpm"] == "0") {
    sb.appendLine("  （ecpm 为空或 0：① 是否在 show 之后获取；② 是否为兜底代码位）")
  }
  // trimEnd removes the trailing newline left by the last appendLine.
  return sb.toString().trimEnd()
}

class ExpoGroMoreModule : Module() {
    /**
     * Every exported function posts to this handler, so view changes and the splash and reward
     * fields below are set on the UI thread; it also runs the splash timeout.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Only the TTAdSdk.start success callback sets this true and its fail callback sets it false,
     * so a later initSDK call tries again after a failure but returns early after a success.
     */
    @Volatile
    internal var sdkInitSucceeded: Boolean = false

    /**
     * Serialises the body of initSDK; it does not cover the later start callbacks, which run
     * whenever the SDK calls them.
     */
    internal val initSdkLock = Any()

    /**
     * Holds the rendered splash ad from render success until the ad closes, closeSplashAd runs or
     * a later showSplashAd starts.
     */
    internal var splashAd: CSJSplashAd? = null
    /**
     * The overlay currently attached to the decor view; removeSplashOverlay clears it before
     * detaching it.
     */
    internal var splashOverlay: FrameLayout? = null
    /**
     * Resolves the pending showSplashAd promise with code 0; set per show, and set back to null by
     * that show's resume once the promise is resolved.
     */
    internal var splashShowDone: (() -> Unit)? = null
    /**
     * Ad unit id of the latest showSplashAd call, written before the overlay is built.
     */
    internal var splashAdUnitId: String = ""

    /**
     * The ad from the latest successful load; a new load or closeRewardVideoAd sets it to null.
     */
    internal var rewardVideoAd: TTRewardVideoAd? = null
    /**
     * Reward state for the current show: reset when the show starts, overwritten by
     * onRewardVerify, and sent in the payload on close.
     */
    internal var rewardPendingVerify: Boolean = false
    internal var rewardPendingName: String = ""
    internal var rewardPendingAmount: Int = 0
    /**
     * The customData value from the load options; rewardResultPayload adds it under "extra" when
     * it is non-null.
     */
    internal var rewardExtraEcho: Any? = null
    /**
     * Name and amount given at load time; the name is the fallback when the SDK reports no reward
     * name.
     */
    internal var rewardNameForShow: String = ""
    internal var rewardAmountForShow: Int = 1
    /**
     * Ad unit id of the latest load; showRewardVideoAd refuses any other id.
     */
    internal var rewardLoadedAdUnitId: String = ""
    internal var rewardShowAdUnitId: String = ""
    /**
     * Resolves the showRewardVideoAd promise; onAdClose takes it once and clears it.
     */
    internal var rewardShowDone: ((Map<String, Any?>) -> Unit)? = null

    /**
     * Accepts any Number, truncates it to an Int and clamps it to 0..1: 2.7 becomes 2 and then 1,
     * -3 becomes 0. A missing key, a null map or a non-number gives 0.
     */
    internal fun themeStatusFromInit(initOptions: Map<String, Any?>?): Int {
        val raw = initOptions?.get("themeStatus")
        return when (raw) {
            is Int -> raw.coerceIn(0, 1)
            is Number -> raw.toInt().coerceIn(0, 1)
            else -> 0
        }
    }

    /**
     * The safe cast binds before the comparison, so only the exact string "minimal" gives true; a
     * null map, a missing key or a non-string value gives false.
     */
    internal fun splashSlotMinimalFromOptions(splashOptions: Map<String, Any?>?): Boolean {
        return splashOptions?.get("slotStyle") as? String == "minimal"
    }

    /**
     * Reads every flag once, when the controller is built, into captured values, so the SDK's
     * later privacy queries get fixed answers and later changes to the map have no effect. A null
     * map counts as empty. The five device flags pass true to boolKey as its last argument;
     * isLimitPersonalAds passes false.
     */
    internal fun buildPrivacyController(privacyMap: Map<String, Any?>?): TTCustomController {
        val p = privacyMap ?: emptyMap()
        val useLoc = boolKey(p, "isCanUseLocation", true)
        val usePhone = boolKey(p, "isCanUsePhoneState", true)
        val useWifi = boolKey(p, "isCanUseWifiState", true)
        val useWrite = boolKey(p, "isCanUseWriteExternal", true)
        val useAndroidId = boolKey(p, "isCanUseAndroidId", true)
        // When there is no "mediation" entry, an empty map is used, so both mediation flags come
        // from the last argument passed to boolKey.
        val mediation = nestedMap(p, "mediation") ?: emptyMap()
        val limitPersonal = boolKey(mediation, "isLimitPersonalAds", false)
        val programmatic = boolKey(mediation, "isProgrammaticRecommend", true)
        return object : TTCustomController() {
            override fun isCanUseLocation(): Boolean = useLoc

            override fun isCanUsePhoneState(): Boolean = usePhone

            override fun isCanUseWifiState(): Boolean = useWifi

            override fun isCanUseWriteExternal(): Boolean = useWrite

            override fun isCanUseAndroidId(): Boolean = useAndroidId

            override fun getMediationPrivacyConfig(): IMediationPrivacyConfig {
                return object : MediationPrivacyConfig() {
                    override fun isLimitPersonalAds(): Boolean = limitPersonal

                    override fun isProgrammaticRecommend(): Boolean = programmatic
                }
            }
        }
    }

    /**
     * Builds the map used both for the onRewardVideoRewarded event and for the show promise. For
     * example, verify=true, name "coin", amount 10 with customData {a:1} gives those three keys
     * plus extra={a:1}.
     */
    internal fun rewardResultPayload(verify: Boolean, name: String, amount: Int): Map<String, Any?> {
        val m = mutableMapOf<String, Any?>(
            "rewardVerify" to verify,
            "rewardName" to name,
            "rewardAmount" to amount
        )
        rewardExtraEcho?.let { m["extra"] = it }
        return m
    }

    /**
     * Detaches v only when its parent is a ViewGroup and swallows any exception, so the cleanup
     * paths that call it cannot throw.
     */
    private fun removeFromParent(v: View?) {
        if (v == null) return
        try {
            (v.parent as? ViewGroup)?.removeView(v)
        } catch (_: Exception) {
        }
    }

    /**
     * Finds overlays by their tag, so it also removes ones that splashOverlay no longer points to,
     * such as an earlier overlay whose reference a second showSplashAd replaced.
     */
    private fun sweepTaggedSplashContainers(activity: Activity) {
        // Removes every splash container left directly under the given root.
        fun sweep(root: ViewGroup?) {
            if (root == null) return
            // Walks backwards so that removing a child does not shift the indices of children not
            // yet visited.
            var i = root.childCount - 1
            while (i >= 0) {
                val child = root.getChildAt(i)
                if (child is FrameLayout && child.tag == SPLASH_CONTAINER_TAG) {
                    try {
                        root.removeView(child)
                    } catch (_: Exception) {
                    }
                }
                i--
            }
        }

        // Sweeps both the content view and the decor view; showSplashAd attaches its overlay to
        // the decor view.
        sweep(activity.findViewById(android.R.id.content))
        (activity.window.decorView as? ViewGroup)?.let { sweep(it) }
    }

    /**
     * Clears the field before detaching the view, then sweeps tagged containers in the current
     * activity. Any exception from the activity lookup is swallowed. Called on timeout, failure,
     * ad close and closeSplashAd.
     */
    internal fun removeSplashOverlay() {
        val ov = splashOverlay
        splashOverlay = null

        if (ov != null) {
            removeFromParent(ov)
        }

        try {
            val act = appContext.activityProvider?.currentActivity
            if (act != null) {
                sweepTaggedSplashContainers(act)
            }
        } catch (_: Exception) {
        }
    }

    override fun definition() = ModuleDefinition {
        Name("ExpoGroMore")

        // The event names that the sendEvent calls below use; each is sent either with no body or
        // with a map.
        Events(
            "onSplashAdLoaded",
            "onSplashAdShown",
            "onSplashAdClicked",
            "onSplashAdClosed",
            "onSplashAdSkip",
            "onSplashAdError",
            "onRewardVideoLoaded",
            "onRewardVideoShown",
            "onRewardVideoClicked",
            "onRewardVideoRewarded",
            "onRewardVideoClosed",
            "onRewardVideoError"
        )

        // Resolves code -1 when there is no React context, when start fails, or when setup throws;
        // otherwise it resolves code 0, either at once if a start has already succeeded or later
        // from the start success callback.
        AsyncFunction("initSDK") { appId: String, isDebug: Boolean, initOptions: Map<String, Any?>?, promise: Promise ->
            mainHandler.post {
                synchronized(initSdkLock) {
                    try {
                        // Returns from the synchronized block, resolving with code -1 when the
                        // React context is missing.
                        val context = appContext.reactContext
                            ?: return@synchronized promise.resolve(
                                mapOf("code" to -1, "message" to "Context is null")
                            )

                        if (sdkInitSucceeded) {
                            promise.resolve(
                                mapOf("code" to 0, "message" to "GroMore SDK already initialized")
                            )
                            return@synchronized
                        }

                        // The app name comes from the application label; themeStatus and the
                        // privacy controller come from initOptions, with privacy read from its
                        // nested "privacy" map.
                        val initConfig = TTAdConfig.Builder()
                            .appId(appId)
                            .appName(context.applicationInfo.loadLabel(context.packageManager).toString())
                            .useTextureView(false)
                            .allowShowNotify(true)
                            .debug(isDebug)
                            .directDownloadNetworkType(
                                TTAdConstant.NETWORK_STATE_WIFI,
                                TTAdConstant.NETWORK_STATE_4G
                            )
                            .supportMultiProcess(false)
                            .themeStatus(themeStatusFromInit(initOptions))
                            .customController(buildPrivacyController(nestedMap(initOptions, "privacy")))
                            .build()

                        // init must run before start; the promise stays unresolved until start
                        // calls success or fail.
                        TTAdSdk.init(context, initConfig)
                        TTAdSdk.start(object : TTAdSdk.Callback {
                            override fun success() {
                                sdkInitSucceeded = true
                                promise.resolve(
                                    mapOf("code" to 0, "message" to "GroMore SDK initialized successfully")
                                )
                            }

                            override fun fail(code: Int, message: String?) {
                                sdkInitSucceeded = false
                                promise.resolve(
                                    mapOf("code" to -1, "message" to "Failed to initialize SDK: $message (code: $code)")
                                )
                            }
                        })
                    } catch (error: Exception) {
                        promise.resolve(
                            mapOf("code" to -1, "message" to "Exception: ${error.message}")
                        )
                    }
                }
            }
        }

        // A guard ensures the promise is resolved once. Code 0 comes from ad close, skip,
        // closeSplashAd or a later showSplashAd; code -1 comes from no activity, timeout, a load
        // or render error, a missing decor view or an exception.
        AsyncFunction("showSplashAd") { adUnitId: String, timeoutMs: Int, splashOptions: Map<String, Any?>?, promise: Promise ->
            mainHandler.post {
                val act = appContext.currentActivity
                if (act == null || act.isFinishing) {
                    promise.resolve(
                        mapOf("code" to -1, "message" to "No foreground activity")
                    )
                    return@post
                }

                // Set by the first resume call only, so a timeout racing a close or an SDK error
                // cannot resolve the promise twice.
                val resumed = AtomicBoolean(false)

                // Clears splashShowDone before resolving, so a later closeSplashAd has no stale
                // callback for this show.
                fun resume(payload: Map<String, Any?>) {
                    if (resumed.compareAndSet(false, true)) {
                        splashShowDone = null
                        promise.resolve(payload)
                    }
                }

                // An earlier show still pending answers code 0 and its ad is dropped, so that
                // ad's later close leaves this show alone.
                splashShowDone?.invoke()
                splashAd = null
                splashShowDone = {
                    resume(mapOf("code" to 0, "message" to "Splash ad closed or skipped"))
                }

                // Runs timeoutMs after it is posted unless fail or render success removes it
                // first. For example, with timeoutMs 3000 and no render within 3 s, the overlay is
                // removed, an error event is sent and the promise resolves with code -1 "Timeout".
                val timeoutTask = Runnable {
                    if (!resumed.get()) {
                        removeSplashOverlay()
                        sendEvent("onSplashAdError", mapOf("error" to "广告加载超时"))
                        resume(mapOf("code" to -1, "message" to "Timeout"))
                    }
                }
                // The same timeoutMs is also passed to loadSplashAd below as the SDK's own load
                // timeout.
                mainHandler.postDelayed(timeoutTask, timeoutMs.toLong())

                // Does nothing once the promise is resolved, so an SDK error after a timeout or
                // close sends no extra event.
                fun fail(message: String?) {
                    if (resumed.get()) return
                    mainHandler.removeCallbacks(timeoutTask)
                    sendEvent("onSplashAdError", mapOf("error" to (message ?: "")))
                    removeSplashOverlay()
                    resume(mapOf("code" to -1, "message" to "Splash ad show error: $message"))
                }

                try {
                    splashAdUnitId = adUnitId

                    val slotMinimal = splashSlotMinimalFromOptions(splashOptions)

                    val decor = act.window.decorView as? ViewGroup
                    if (decor == null) {
                        fail("Decor view is null")
                        return@post
                    }

                    // The tag is the one sweepTaggedSplashContainers looks for.
                    val overlay = FrameLayout(act).apply {
                        tag = SPLASH_CONTAINER_TAG
                        // A minimal slot keeps the overlay transparent.
                        if (!slotMinimal) {
                            // Without this white background the app content would show through the
                            // overlay until the ad draws.
                            setBackgroundColor(Color.WHITE)
                        }
                    }
                    decor.addView(
                        overlay,
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                    splashOverlay = overlay

                    // Raising the overlay above earlier decor children and forcing layout and
                    // redraw makes it cover the screen right away.
                    overlay.bringToFront()
                    overlay.requestLayout()
                    overlay.invalidate()

                    // Requests an image size equal to the full display in pixels.
                    val metrics = act.resources.displayMetrics
                    val slot = AdSlot.Builder()
                        .setCodeId(adUnitId)
                        .setImageAcceptedSize(metrics.widthPixels, metrics.heightPixels)
                        .build()

                    // The SDK listener callbacks re-post to the main handler before touching views
                    // or the shared state.
                    TTAdSdk.getAdManager().createAdNative(act).loadSplashAd(
                        slot,
                        object : TTAdNative.CSJSplashAdListener {
                            // Only reports the load; the ad is shown after render succeeds.
                            override fun onSplashLoadSuccess(ad: CSJSplashAd?) {
                                mainHandler.post {
                                    sendEvent("onSplashAdLoaded")
                                }
                            }

                            override fun onSplashLoadFail(error: CSJAdError?) {
                                mainHandler.post {
                                    fail(error?.msg)
                                }
                            }

                            override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
                                mainHandler.post {
                                    // Skips rendering if the promise is already resolved (for
                                    // example after a timeout), the activity is finishing or the
                                    // ad is null. Otherwise it cancels the timeout, so from here
                                    // only ad close or closeSplashAd resolves the promise.
                                    if (resumed.get() || act.isFinishing || ad == null) return@post
                                    mainHandler.removeCallbacks(timeoutTask)
                                    splashAd = ad
                                    ad.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
                                        override fun onSplashAdShow(splashAd: CSJSplashAd?) {
                                            sendEvent("onSplashAdShown")
                                        }

                                        override fun onSplashAdClick(splashAd: CSJSplashAd?) {
                                            sendEvent("onSplashAdClicked")
                                        }

                                        // A skip sends onSplashAdSkip before onSplashAdClosed; the
                                        // cleanup and promise resolution are posted to the main
                                        // handler and skipped once a later show dropped this ad.
                                        override fun onSplashAdClose(splashAd: CSJSplashAd?, closeType: Int) {
                                            if (closeType == CSJSplashCloseType.CLICK_SKIP) {
                                                sendEvent("onSplashAdSkip")
                                            }
                                            sendEvent("onSplashAdClosed")
                                            mainHandler.post {
                                                if (this@ExpoGroMoreModule.splashAd !== ad) return@post
                                                this@ExpoGroMoreModule.splashAd = null
                                                removeSplashOverlay()
                                                splashShowDone?.invoke()
                                            }
                                        }
                                    })
                                    // The ad view goes inside the overlay; the overlay is raised
                                    // again after the ad view is added.
                                    ad.showSplashView(overlay)

                                    overlay.bringToFront()
                                    overlay.requestLayout()
                                    overlay.invalidate()
                                }
                            }

                            override fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?) {
                                mainHandler.post {
                                    fail(error?.msg)
                                }
                            }
                        },
                        timeoutMs
                    )
                } catch (error: Exception) {
                    fail(error.message)
                }
            }
        }

        // Also resolves a pending showSplashAd promise with code 0 through splashShowDone, and
        // still succeeds when no splash is showing.
        AsyncFunction("closeSplashAd") { promise: Promise ->
            mainHandler.post {
                splashAd = null
                removeSplashOverlay()
                splashShowDone?.invoke()
                promise.resolve(mapOf("code" to 0, "message" to "Splash ad closed"))
            }
        }

        // Records the reward defaults, ad unit id and customData before loading and clears any
        // previous ad. It resolves code 0 when the ad arrives and -1 on a load error or exception.
        AsyncFunction("loadRewardVideoAd") {
            adUnitId: String,
            rewardName: String,
            rewardAmount: Int,
            loadOptions: Map<String, Any?>?,
            promise: Promise ->
            mainHandler.post {
                try {
                    val adNativeLoader = TTAdSdk.getAdManager().createAdNative(appContext.reactContext)

                    val userId = loadOptions?.get("userId") as? String
                    val extra = loadOptions?.get("customData")

                    rewardNameForShow = rewardName
                    rewardAmountForShow = rewardAmount
                    rewardLoadedAdUnitId = adUnitId
                    rewardExtraEcho = extra
                    // Until the new ad arrives, a show with this ad unit id passes the id checks
                    // and then answers "must be loaded".
                    rewardVideoAd = null

                    val adSlotBuilder = AdSlot.Builder()
                        .setCodeId(adUnitId)

                    // The user id is set only when userId is a String; any other value is ignored.
                    if (userId != null) {
                        adSlotBuilder.setUserID(userId)
                    }

                    adNativeLoader.loadRewardVideoAd(adSlotBuilder.build(), object : TTAdNative.RewardVideoAdListener {
                        override fun onError(code: Int, message: String?) {
                            mainHandler.post {
                                sendEvent("onRewardVideoError", mapOf("error" to (message ?: "")))
                                promise.resolve(
                                    mapOf(
                                        "code" to -1,
                                        "message" to "Reward video ad load error: $message (code: $code)"
                                    )
                                )
                            }
                        }

                        override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                            mainHandler.post {
                                // The cached callbacks below do nothing, so the promise resolves
                                // as soon as the ad object is loaded.
                                rewardVideoAd = ad
                                sendEvent("onRewardVideoLoaded")
                                promise.resolve(
                                    mapOf(
                                        "code" to 0,
                                        "message" to "Reward video ad load success"
                                    )
                                )
                            }
                        }

                        override fun onRewardVideoCached() {
                        }

                        override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                        }
                    })
                } catch (error: Exception) {
                    promise.resolve(
                        mapOf(
                            "code" to -1,
                            "message" to "Reward video ad load error: ${error.message}"
                        )
                    )
                }
            }
        }

        // Checks run in order: empty id, no earlier load, id mismatch (each -1), then no usable
        // activity (-3), then no loaded ad (-1). Otherwise the promise resolves when the ad
        // closes.
        AsyncFunction("showRewardVideoAd") { adUnitId: String, promise: Promise ->
            mainHandler.post {
                if (TextUtils.isEmpty(adUnitId)) {
                    promise.resolve(mapOf("code" to -1, "message" to "adUnitId is required"))
                    return@post
                }
                if (TextUtils.isEmpty(rewardLoadedAdUnitId)) {
                    promise.resolve(mapOf("code" to -1, "message" to "请先调用 loadRewardVideoAd"))
                    return@post
                }
                if (adUnitId != rewardLoadedAdUnitId) {
                    promise.resolve(
                        mapOf(
                            "code" to -1,
                            "message" to "adUnitId 与当前已加载的激励视频广告位 ID 不一致，请先用新广告位调用 loadRewardVideoAd"
                        )
                    )
                    return@post
                }
                val act = appContext.currentActivity
                if (act == null || act.isFinishing) {
                    promise.resolve(
                        mapOf(
                            "code" to -3,
                            "message" to "Activity is not available"
                        )
                    )
                    return@post
                }
                // Until onRewardVerify fires, the show counts as unverified with amount 0 and the
                // load-time reward name.
                rewardShowAdUnitId = adUnitId
                rewardPendingVerify = false
                rewardPendingName = rewardNameForShow
                rewardPendingAmount = 0
                rewardShowDone = { payload ->
                    promise.resolve(payload)
                }
                try {
                    val ad = rewardVideoAd
                    if (ad == null) {
                        rewardShowDone = null
                        promise.resolve(
                            mapOf(
                                "code" to -1,
                                "message" to "Reward video ad must be loaded before showing"
                            )
                        )
                        return@post
                    }
                    // These listener callbacks call sendEvent and update the reward fields
                    // directly, without posting to mainHandler.
                    ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                        override fun onRewardVerify(
                            rewardVerify: Boolean,
                            rewardAmount: Int,
                            rewardName: String?,
                            errorCode: Int,
                            errorMsg: String?
                        ) {
                            rewardPendingVerify = rewardVerify
                            // A null or empty name from the SDK falls back to the load-time name,
                            // so the payload always carries a name.
                            rewardPendingName = if (rewardName != null && rewardName.isNotEmpty()) {
                                rewardName
                            } else {
                                rewardNameForShow
                            }
                            rewardPendingAmount = rewardAmount
                            sendEvent(
                                "onRewardVideoRewarded",
                                rewardResultPayload(rewardVerify, rewardPendingName, rewardPendingAmount)
                            )
                        }

                        override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                        }

                        override fun onSkippedVideo() {
                        }

                        override fun onAdVideoBarClick() {
                            sendEvent("onRewardVideoClicked")
                        }

                        // Takes the callback and clears it before calling it, so a repeated close
                        // resolves nothing. For example, if the ad closes before any verify
                        // callback, the payload is rewardVerify false, amount 0 and the load-time
                        // name.
                        override fun onAdClose() {
                            sendEvent("onRewardVideoClosed")
                            rewardShowDone?.let { cb ->
                                rewardShowDone = null
                                cb(rewardResultPayload(rewardPendingVerify, rewardPendingName, rewardPendingAmount))
                            }
                        }

                        override fun onVideoComplete() {
                        }

                        // Only sends an event; the show promise waits for onAdClose.
                        override fun onVideoError() {
                            sendEvent("onRewardVideoError", mapOf("error" to "视频播放失败"))
                        }

                        override fun onAdShow() {
                            sendEvent("onRewardVideoShown")
                        }
                    })
                    ad.showRewardVideoAd(act)
                } catch (error: Exception) {
                    // An exception drops the close callback, so this catch block resolves the
                    // promise itself.
                    rewardShowDone = null
                    promise.resolve(
                        mapOf(
                            "code" to -1,
                            "message" to "Reward video ad show error: ${error.message}"
                        )
                    )
                }
            }
        }

        // Drops the stored ad and the close callback, but keeps rewardLoadedAdUnitId, so a later
        // show with the same id answers "must be loaded".
        AsyncFunction("closeRewardVideoAd") { promise: Promise ->
            mainHandler.post {
                rewardVideoAd = null
                rewardShowDone = null
                promise.resolve(mapOf("code" to 0, "message" to "Reward video ad closed"))
            }
        }
    }
}
