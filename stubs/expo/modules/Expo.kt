/* Stand-in for Expo's application hooks (a host program, not rebuilt). */
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

/** No module of this app registers lifecycle listeners, so there is nobody to tell. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
  }
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}
