/*
 * Backs the "vap_view" platform view: an AnimView whose callbacks are forwarded to Dart over a
 * channel named after the view id. AnimView's listener events are posted to the main looper and
 * sent there as onComplete or onFailed. Dart drives the view with playPath and stop. A "path"
 * entry in the creation params starts playback at once. dispose stops playback and removes the
 * handler, so later calls on vap_view_<id> get notImplemented.
 */
package com.welrevia.vap

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.tencent.qgame.animplayer.AnimView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File

/** The "vap_view" platform view: a VAP animation view driven over its own channel, vap_view_<id>. */
class VapView(
  context: Context,
  params: Map<String, Any>?,
  messenger: BinaryMessenger,
  id: Int,
) : PlatformView {
  private val animView = AnimView(context)
  private val channel = MethodChannel(messenger, "vap_view_$id")
  /**
   * The handler posts every listener callback to the main thread before it reaches the channel.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  init {
    // The renderer calls back on its own thread; Dart hears of it on the main thread.
    animView.setAnimListener(object : AnimView.AnimListener {
      override fun onVideoStart() {}

      override fun onVideoComplete() {
        mainHandler.post { channel.invokeMethod("onComplete", null) }
      }

      // Can also be called synchronously from startPlay on the caller's thread, for an unreadable
      // file; it is posted all the same.
      override fun onFailed(errorType: Int, errorMsg: String?) {
        mainHandler.post {
          channel.invokeMethod("onFailed", mapOf("errorType" to errorType, "errorMsg" to errorMsg))
        }
      }
    })
    channel.setMethodCallHandler { call, result ->
      when (call.method) {
        "playPath" -> {
          // Without a path the call fails with code ARG and nothing plays.
          val path = call.argument<String>("path")
            ?: return@setMethodCallHandler result.error("ARG", "path missing", null)
          animView.startPlay(File(path))
          result.success(null)
        }
        "stop" -> {
          animView.stopPlay()
          result.success(null)
        }
        else -> result.notImplemented()
      }
    }
    (params?.get("path") as? String)?.let { animView.startPlay(File(it)) }
  }

  override fun getView(): View = animView

  override fun dispose() {
    animView.stopPlay()
    // With the handler gone, calls to this view's channel are answered notImplemented.
    channel.setMethodCallHandler(null)
  }
}
