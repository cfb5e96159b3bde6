/*
 * Stand-in for React Native's host (a host program, not rebuilt): it creates the Expo modules that
 * the app registers in expo-module.config.json, lets a caller in the JS app's place call a module's
 * async function by name, and hands on the events that the modules send.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.ActivityProvider
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject

interface ReactApplication {
  val reactHost: ReactHost
}

/** One registration: the classes of the Expo modules that it names. */
fun interface ReactPackage {
  fun moduleClassNames(): List<String>
}

/** The packages of every expo-module.config.json on the class path, as autolinking lists them. */
class PackageList(private val context: Context) {
  val packages: List<ReactPackage>
    get() = context.classLoader.getResources("expo-module.config.json").toList().map { url ->
      val modules = JSONObject(url.readText()).getJSONObject("android").getJSONArray("modules")
      ReactPackage { List(modules.length()) { modules.getString(it) } }
    }
}

object ReactNativeApplicationEntryPoint {
  /** The JS runtime is not part of this stand-in, so there is nothing to load. */
  fun loadReactNative(context: Context) {
  }
}

class ReactHost(val context: Context, packages: List<ReactPackage>) : ActivityProvider {
  override var currentActivity: Activity? = null
    private set

  /** Receives (event name, body) for every event a module sends, in the JS app's place. */
  var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null

  private val modules: Map<String, Pair<Module, ModuleDefinitionData>> =
    packages.flatMap { it.moduleClassNames() }.associate { className ->
      val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
      module.appContext = AppContext(this)
      val definition = module.definition()
      definition.name to (module to definition)
    }

  fun module(name: String): Module? = modules[name]?.first

  fun callAsync(moduleName: String, functionName: String, args: List<Any?>, promise: Promise) {
    val function = modules[moduleName]?.second?.asyncFunctions?.get(functionName)
      ?: return promise.reject("ERR_NOT_FOUND", "$moduleName.$functionName is not exported", null)
    function(args, promise)
  }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
  }

  internal fun emit(eventName: String, body: Map<String, Any?>?) {
    eventListener?.invoke(eventName, body)
  }
}
