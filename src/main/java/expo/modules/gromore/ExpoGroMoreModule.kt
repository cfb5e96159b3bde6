/*
 * Converts between loose key-value maps and ad SDK objects. Reward-video load options are copied
 * onto an AdSlot.Builder, and extra echoes are normalized into maps or text. For a shown splash
 * ad, the ad unit id, the ECPM fields and the media extras are flattened into one string map. That
 * map can then be rendered as log text using the same ECPM key names.
 */
package expo.modules.gromore

import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo
import org.json.JSONObject

/**
 * Returns null when the receiver is null, the key is missing or the value is not a Map. The inner
 * types are not checked.
 */
internal fun Map<String, Any?>?.nestedMap(key: String): Map<String, Any?>? =
  this?.get(key) as? Map<String, Any?>

/**
 * Only a real Boolean counts. A string "true" or the number 1 yields the fallback.
 */
internal fun Map<String, Any?>?.boolKey(key: String, fallback: Boolean): Boolean =
  when (val v = this?.get(key)) {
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
      obj.keys().forEach { k -> map[k] = obj.get(k) as Any }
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

private const val SPLASH_CONTAINER_TAG = "splash_ad_container"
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
