// Stand-in for the Flutter engine (the host program), which no registry serves: it runs no
// Dart. Its messenger is the Dart side, its plugin registry attaches plugins, and it creates
// platform views as Flutter does for an AndroidView, on the "flutter/platform_views" channel.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor(BinaryMessenger())
    private val platformViewRegistry = PlatformViewRegistry()
    val plugins = PluginRegistry(
        FlutterPlugin.FlutterPluginBinding(dartExecutor.binaryMessenger, platformViewRegistry),
    )
    private val views = HashMap<Int, PlatformView>()

    init {
        // "create" {id, viewType, params} and "dispose" {id}, as the Dart side sends them.
        MethodChannel(dartExecutor.binaryMessenger, "flutter/platform_views")
            .setMethodCallHandler { call, result ->
                val id = call.argument<Int>("id") ?: -1
                when (call.method) {
                    "create" -> {
                        val type = call.argument<String>("viewType")
                        val factory = platformViewRegistry.factories[type]
                            ?: return@setMethodCallHandler result.error("error", "unknown view type $type", null)
                        views[id] = factory.create(context, id, call.argument<Any>("params"))
                        result.success(id)
                    }
                    "dispose" -> {
                        views.remove(id)?.dispose()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    fun destroy() {
        views.values.forEach { it.dispose() }
        views.clear()
        plugins.removeAll()
    }
}
