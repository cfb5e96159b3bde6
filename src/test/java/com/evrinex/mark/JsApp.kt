/*
 * Plays the JS app's part for the tests and the start example: launches MainActivity in the app
 * that Robolectric created from the manifest, calls ExpoGroMore's async functions through
 * reactHost, records the module's events and runs the main looper so that posted work completes.
 */
package com.evrinex.mark

import android.os.Looper
import android.view.View
import expo.modules.kotlin.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class JsApp(launch: Boolean = true) {
  /** A promise as the JS app holds it: pending until the module settles it. */
  class Answer : Promise {
    var settled = false
    var value: Any? = null

    override fun resolve(value: Any?) {
      settled = true
      this.value = value
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      resolve("$code: $message")
    }

    override fun toString() = if (settled) value.toString() else "(pending)"
  }

  val app = RuntimeEnvironment.getApplication() as MainApplication
  val activity = if (launch) Robolectric.buildActivity(MainActivity::class.java).setup().get() else null
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  var onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  init {
    app.reactHost.eventListener = { name, body ->
      events += name to body
      onEvent(name, body)
    }
  }

  fun call(function: String, vararg args: Any?): Answer {
    val answer = Answer()
    app.reactHost.callAsync("ExpoGroMore", function, args.toList(), answer)
    idle()
    return answer
  }

  fun eventNames() = events.map { it.first }

  /** Views in the activity's window that show the given text, such as the stand-in's buttons. */
  fun viewsWithText(text: String): List<View> =
    ArrayList<View>().also { activity!!.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

  fun tap(text: String) {
    viewsWithText(text).single().performClick()
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
