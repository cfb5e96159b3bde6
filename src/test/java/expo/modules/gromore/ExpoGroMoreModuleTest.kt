/*
 * Robolectric tests that drive ExpoGroMoreModule the way the JS app does. Each test builds its own
 * JsApp, calls the module's async functions by name, and then checks three things: the code and
 * message in the answer map, the order of the recorded events, and the splash overlay the module
 * puts in the activity's decor view. The ad SDK classes used here load on the main looper and show
 * plain views with Skip and Close buttons, so a test ends a show by tapping those buttons. The
 * last tests call the module's helpers directly to pin how options are parsed and how ad info is
 * flattened.
 */
package expo.modules.gromore

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo
import com.evrinex.mark.JsApp
import com.evrinex.mark.MainActivity
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpoGroMoreModuleTest {
  /**
   * Reads the code of an answer that was resolved with a map; a rejected call holds a "code:
   * message" string instead (see JsApp.Answer), and this cast throws on it.
   */
  private fun code(answer: JsApp.Answer) = (answer.value as Map<*, *>)["code"]

  /**
   * The module's splash overlay, looked up by tag anywhere in the window; null means it has been
   * removed.
   */
  private fun overlay(js: JsApp): View? = js.activity!!.window.decorView.findViewWithTag("splash_ad_container")

  @Test
  fun appStartHoldsExpoGroMoreAndReportsTheActivity() {
    val js = JsApp()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    // The module is found by the name in its definition, and its app context sees the activity
    // that JsApp resumed, because ReactHost records that activity in onHostResume.
    val module = js.app.reactHost.module("ExpoGroMore") as ExpoGroMoreModule
    assertTrue(module.appContext.currentActivity is MainActivity)
    assertSame(js.activity, module.appContext.activityProvider?.currentActivity)
  }

  @Test
  fun initSdkFailsOnEmptyAppIdThenStartsThenAnswersAlreadyInitialized() {
    val js = JsApp()
    val privacy = mapOf("privacy" to mapOf("isCanUseLocation" to false))
    // An empty app id makes the SDK's start fail, which answers code -1 rather than rejecting; the
    // next call with a real id still initializes.
    assertEquals(-1, code(js.call("initSDK", "", false, privacy)))
    assertEquals(
      mapOf("code" to 0, "message" to "GroMore SDK initialized successfully"),
      js.call("initSDK", "5001121", true, privacy).value,
    )
    // Once started, a further call answers already initialized even with null options.
    assertEquals(
      mapOf("code" to 0, "message" to "GroMore SDK already initialized"),
      js.call("initSDK", "5001121", true, null).value,
    )
  }

  @Test
  fun splashShowsInAWhiteOverlayAndSkipAnswersZero() {
    val js = JsApp()
    // call() idles the looper, so load, render and show have all run when it returns, yet the
    // promise waits for the ad to close.
    val show = js.call("showSplashAd", "888", 3000, null)
    assertFalse(show.settled)
    // Without slotStyle the overlay behind the ad is white.
    assertEquals(Color.WHITE, (overlay(js)!!.background as ColorDrawable).color)
    assertEquals(listOf("onSplashAdLoaded", "onSplashAdShown"), js.eventNames())
    // Skip removes the ad view and reports a close of type CLICK_SKIP, which ends the show with
    // code 0 and takes the overlay away.
    js.tap("Skip")
    assertEquals(0, code(show))
    // drop(2) skips the loaded and shown events of this show.
    assertEquals(listOf("onSplashAdSkip", "onSplashAdClosed"), js.eventNames().drop(2))
    assertNull(overlay(js))

    // A second show settles the first; the first ad's late close leaves the second showing.
    val first = js.call("showSplashAd", "888", 3000, null)
    val second = js.call("showSplashAd", "889", 3000, null)
    // Starting a second show answers the first one with code 0 at once.
    assertEquals(0, code(first))
    // Two Skip buttons are in the window now, so tap(), which needs a single match, cannot be
    // used; first() takes the first one found.
    js.viewsWithText("Skip").first().performClick()
    js.idle()
    assertFalse(second.settled)
    // Only one Skip button remains, so tap() works again.
    js.tap("Skip")
    assertEquals(0, code(second))
    assertNull(overlay(js))
  }

  @Test
  fun closeSplashAdSettlesAPendingMinimalShow() {
    val js = JsApp()
    val show = js.call("showSplashAd", "888", 3000, mapOf("slotStyle" to "minimal"))
    assertNull(overlay(js)!!.background)
    // closeSplashAd answers 0 itself and also settles the pending show with the closed-or-skipped
    // message.
    assertEquals(0, code(js.call("closeSplashAd")))
    assertEquals(mapOf("code" to 0, "message" to "Splash ad closed or skipped"), show.value)
    assertNull(overlay(js))
  }

  @Test
  fun splashAnswersMinusOneWithoutActivityOnLoadErrorAndOnTimeout() {
    // Without launch no activity was resumed, so the host reports none and the show answers at
    // once.
    val noActivity = JsApp(launch = false).call("showSplashAd", "888", 3000, null)
    assertEquals(mapOf("code" to -1, "message" to "No foreground activity"), noActivity.value)

    val js = JsApp()
    // An empty slot id makes the load fail on the looper: code -1, a single error event and no
    // overlay left behind.
    assertEquals(-1, code(js.call("showSplashAd", "", 3000, null)))
    assertEquals("onSplashAdError", js.eventNames().single())
    assertNull(overlay(js))

    // The loader ignores timeoutMs, so this Timeout answer for 0 ms comes from the module, and no
    // shown event follows.
    assertEquals(mapOf("code" to -1, "message" to "Timeout"), js.call("showSplashAd", "888", 0, null).value)
    assertNull(overlay(js))
    assertFalse(js.eventNames().contains("onSplashAdShown"))
  }

  @Test
  fun rewardVideoLoadsShowsAndAnswersThePayloadOnClose() {
    val js = JsApp()
    val options = mapOf("userId" to "u1", "customData" to mapOf("order" to "42"))
    // The loader reports one load and two cached callbacks, yet a single onRewardVideoLoaded event
    // is expected.
    assertEquals(0, code(js.call("loadRewardVideoAd", "945", "coin", 10, options)))
    assertEquals(listOf("onRewardVideoLoaded"), js.eventNames())
    // The ad reports show, completion and a verified reward together, so both events come before
    // any tap; the answer waits for Close.
    val show = js.call("showRewardVideoAd", "945")
    assertEquals(listOf("onRewardVideoShown", "onRewardVideoRewarded"), js.eventNames().drop(1))
    assertFalse(show.settled)
    js.tap("Close")
    // Amount 1 is what the ad reports, not the 10 passed to load. The ad passes no name, so "coin"
    // comes from the load call, and extra echoes customData.
    val payload = mapOf("rewardVerify" to true, "rewardName" to "coin", "rewardAmount" to 1, "extra" to mapOf("order" to "42"))
    assertEquals(payload, show.value)
    // events[2] is onRewardVideoRewarded, and its body is the same payload.
    assertEquals(payload, js.events[2].second)
    assertEquals("onRewardVideoClosed", js.eventNames().last())
  }

  @Test
  fun closeRewardVideoAdDropsTheLoadedAd() {
    val js = JsApp()
    js.call("loadRewardVideoAd", "945", "coin", 10, null)
    // Closing without a show still answers 0 and forgets the loaded ad, so the next show fails as
    // not loaded.
    assertEquals(0, code(js.call("closeRewardVideoAd")))
    assertEquals(
      mapOf("code" to -1, "message" to "Reward video ad must be loaded before showing"),
      js.call("showRewardVideoAd", "945").value,
    )
  }

  @Test
  fun rewardVideoLoadErrorAndShowChecksInTheirOrder() {
    // With no activity, the final show stops at the activity check after every other check has
    // passed.
    val js = JsApp(launch = false)
    fun message(vararg args: Any?) = (js.call("showRewardVideoAd", *args).value as Map<*, *>)["message"]
    // The checks run in this order: empty id, nothing loaded, an id that differs from the loaded
    // one, then no activity with code -3.
    assertEquals("adUnitId is required", message(""))
    assertEquals("请先调用 loadRewardVideoAd", message("945"))
    // A failed load answers -1 with one onRewardVideoError event and leaves nothing loaded.
    assertEquals(-1, code(js.call("loadRewardVideoAd", "", "coin", 10, null)))
    assertEquals("onRewardVideoError", js.eventNames().single())
    js.call("loadRewardVideoAd", "945", "coin", 10, null)
    assertTrue((message("946") as String).startsWith("adUnitId 与当前已加载"))
    assertEquals(mapOf("code" to -3, "message" to "Activity is not available"), js.call("showRewardVideoAd", "945").value)
  }

  @Test
  fun themeStatusClampsAndPrivacySwitchesKeepTheirDefaults() {
    val module = ExpoGroMoreModule()
    // Numbers are clamped into 0..1 (2.7 gives 1, -3 gives 0), while the string "1" gives 0, as
    // does a null map.
    assertEquals(listOf(1, 0, 0, 1), listOf(2.7, -3, "1", 1).map { module.themeStatusFromInit(mapOf("themeStatus" to it)) })
    assertEquals(0, module.themeStatusFromInit(null))

    // A null map keeps every switch at the controller's defaults: all device switches true,
    // personal ads not limited, programmatic recommendation on.
    val defaults = module.buildPrivacyController(null)
    assertTrue(defaults.isCanUseLocation && defaults.isCanUsePhoneState && defaults.isCanUseWifiState)
    assertTrue(defaults.isCanUseWriteExternal && defaults.isCanUseAndroidId)
    assertFalse(defaults.mediationPrivacyConfig.isLimitPersonalAds)
    assertTrue(defaults.mediationPrivacyConfig.isProgrammaticRecommend)

    val map = mutableMapOf<String, Any?>(
      "isCanUseAndroidId" to false,
      "isCanUseLocation" to "false",
      "mediation" to mapOf("isLimitPersonalAds" to true, "isProgrammaticRecommend" to false),
    )
    val set = module.buildPrivacyController(map)
    // This change comes after building, and the controller keeps the wifi default, so values are
    // read when the controller is built.
    map["isCanUseWifiState"] = false
    assertFalse(set.isCanUseAndroidId)
    // The string "false" is not a boolean, so location keeps its default of true.
    assertTrue(set.isCanUseLocation && set.isCanUseWifiState)
    assertTrue(set.mediationPrivacyConfig.isLimitPersonalAds)
    assertFalse(set.mediationPrivacyConfig.isProgrammaticRecommend)
  }

  @Test
  fun splashShownInfoFlattensEcpmAndMediaExtra() {
    // The padded SDK name, the empty ecpm and the blank custom value exercise trimming and
    // dropping.
    val ecpm = object : MediationAdEcpmInfo(" pangle ", "slot", "") {
      override fun getCustomData() = mapOf("k" to "v", "blank" to " ")
    }
    val ad = object : CSJSplashAd {
      override fun setSplashAdListener(listener: CSJSplashAd.SplashAdListener?) {}
      override fun showSplashView(container: ViewGroup?) {}
      override fun getMediaExtraInfo() = mapOf<String, Any?>("n" to 3, "empty" to " ", "none" to null)
      override fun getMediationManager() = com.bytedance.sdk.openadsdk.mediation.manager.MediationSplashManager { ecpm }
    }
    // Expected result: the name is trimmed; empty, blank and null values and null getters are left
    // out; bidding type 0 appears as text; custom data and media keys get their prefixes; numbers
    // become strings.
    assertEquals(
      mapOf(
        "adUnitId" to "888", "sdkName" to "pangle", "slotId" to "slot", "reqBiddingType" to "0",
        "customData.k" to "v", "media.n" to "3",
      ),
      splashAdShownInfoToMap(ad, "888"),
    )
  }

  @Test
  fun rewardLoadOptionsAndExtraEchoFollowTheirTypes() {
    val withMap = AdSlot.Builder()
    applyRewardVideoLoadOptions(withMap, mapOf("userId" to "", "extra" to mapOf("a" to 1, "b" to null, 2 to listOf(1))))
    // An empty userId leaves the slot's user id unset.
    assertNull(withMap.build().userID)
    // A map extra becomes JSON: a null value is kept, the key 2 becomes "2" and the list becomes
    // its text "[1]".
    assertEquals("""{"a":1,"b":null,"2":"[1]"}""", withMap.build().mediaExtra)
    val withText = AdSlot.Builder()
    applyRewardVideoLoadOptions(withText, mapOf("userId" to "u1", "extra" to "x"))
    // A non-empty userId and a string extra are passed through unchanged.
    assertEquals("u1" to "x", withText.build().let { it.userID to it.mediaExtra })

    // A blank echo gives null, trimmed JSON object text is parsed into a map, other text comes
    // back untrimmed, map keys become strings and other values become their text.
    assertNull(normalizeRewardExtraEcho(" "))
    assertEquals(mapOf("a" to 1), normalizeRewardExtraEcho(""" {"a":1} """))
    assertEquals(" not json", normalizeRewardExtraEcho(" not json"))
    assertEquals(mapOf("1" to "x"), normalizeRewardExtraEcho(mapOf(1 to "x")))
    assertEquals("7", normalizeRewardExtraEcho(7))
  }
}
