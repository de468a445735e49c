// Stand-in for the Flutter engine's platform views (io.flutter.plugin.platform), which no
// registry serves: a registry of view factories by type, from which the engine creates views.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec
import java.util.concurrent.ConcurrentHashMap

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, id: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    internal val factories = ConcurrentHashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null
}
