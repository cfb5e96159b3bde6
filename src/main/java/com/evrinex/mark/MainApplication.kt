/*
 * Sets up the app as a React Native host with Expo modules. The React host is built lazily from
 * the autolinked package list. onCreate sets the new-architecture release level, then loads React
 * Native, then notifies Expo lifecycle listeners. Configuration changes are forwarded to the same
 * Expo dispatcher.
 */
package com.evrinex.mark

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access, not in onCreate, so the package list is read only when the host is
   * first requested.
   */
  override val reactHost: ReactHost by lazy {
    val defaultPackages = PackageList(this).packages
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = defaultPackages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // valueOf throws IllegalArgumentException for a name with no matching constant, and the catch
    // then falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // Runs after releaseLevel is assigned, so React Native loads with that level already set.
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
