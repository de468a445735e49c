/*
 * Exposes a method channel named "vap" and registers the "vap_view" platform view factory when
 * Flutter attaches the plugin. The channel answers only getPlatformVersion, with the Android
 * release string; every other method is reported as not implemented. Detaching clears the handler.
 */
package com.welrevia.vap

import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class VapPlugin: FlutterPlugin, MethodCallHandler {
  /**
   * Set in onAttachedToEngine; onDetachedFromEngine reads it, so detaching before attaching would
   * throw an uninitialized-property error.
   */
  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "vap")
    channel.setMethodCallHandler(this)
    flutterPluginBinding.platformViewRegistry.registerViewFactory(
      "vap_view", VapViewFactory(flutterPluginBinding.binaryMessenger)
    )
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
