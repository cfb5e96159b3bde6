/* Stand-in for Expo's module context and promise (a host program, not rebuilt). */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

interface ActivityProvider {
  val currentActivity: Activity?
}

class AppContext(internal val host: ReactHost) {
  val reactContext: Context?
    get() = host.context

  val activityProvider: ActivityProvider?
    get() = host

  val currentActivity: Activity?
    get() = host.currentActivity
}
