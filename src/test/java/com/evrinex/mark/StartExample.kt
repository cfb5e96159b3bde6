/*
 * The README's start: `mvn -q test -Pstart` runs the app under Robolectric from the manifest and,
 * in the JS app's place, calls each ExpoGroMore function, printing its answer and the events it
 * sends. Other input: -Dapp.id=… -Dsplash.id=… -Dreward.id=… (empty ids show the error paths).
 */
package com.evrinex.mark

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val js = JsApp()
    js.onEvent = { name, body -> println("  event $name ${body ?: ""}") }
    println("${js.app.javaClass.simpleName} started, ${js.activity!!.javaClass.simpleName} open")
    val appId = System.getProperty("app.id", "5001121")
    val splashId = System.getProperty("splash.id", "888000001")
    val rewardId = System.getProperty("reward.id", "945000001")

    fun call(function: String, vararg args: Any?): JsApp.Answer {
      println("$function${args.toList()}")
      return js.call(function, *args).also { println("  answer $it") }
    }

    call("initSDK", appId, true, mapOf("themeStatus" to 1, "privacy" to mapOf("isCanUseLocation" to false)))
    val splash = call("showSplashAd", splashId, 3000, null)
    if (js.viewsWithText("Skip").isNotEmpty()) {
      println("tap Skip")
      js.tap("Skip")
      println("  answer $splash")
    }
    call("closeSplashAd")
    call("loadRewardVideoAd", rewardId, "coin", 10, mapOf("userId" to "user-1", "customData" to mapOf("order" to "42")))
    val reward = call("showRewardVideoAd", rewardId)
    if (js.viewsWithText("Close").isNotEmpty()) {
      println("tap Close")
      js.tap("Close")
      println("  answer $reward")
    }
    call("closeRewardVideoAd")
  }
}
