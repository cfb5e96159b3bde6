/*
 * The launcher activity: hosts the JS app's "main" component.
 */
package com.evrinex.mark

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "main"
}
