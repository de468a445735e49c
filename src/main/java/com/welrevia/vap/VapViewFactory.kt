/*
 * Builds one VapView per Flutter platform view, passing along the messenger and the creation args
 * decoded by StandardMessageCodec.
 */
package com.welrevia.vap

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class VapViewFactory(private val messenger: BinaryMessenger) :
  PlatformViewFactory(StandardMessageCodec.INSTANCE) {

  override fun create(context: Context, id: Int, args: Any?): PlatformView {
      // Args that are not a Map become null; map keys and values are not type-checked.
      val params = args as? Map<String, Any>
      return VapView(context, params, messenger, id)
  }
}
