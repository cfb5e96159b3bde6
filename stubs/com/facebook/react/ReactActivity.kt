/*
 * Stand-in for React Native's activity (a host program, not rebuilt): a plain content view in place
 * of the JS surface; while resumed it is the current activity that the host reports to modules.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

abstract class ReactActivity : Activity() {
  protected open fun getMainComponentName(): String? = null

  private val host: ReactHost
    get() = (application as ReactApplication).reactHost

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(FrameLayout(this))
  }

  override fun onResume() {
    super.onResume()
    host.onHostResume(this)
  }

  override fun onDestroy() {
    host.onHostDestroy(this)
    super.onDestroy()
  }
}
