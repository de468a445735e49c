// Stand-in for flutter_webrtc's plugin, which no registry serves. It holds no WebRTC: its
// method channel's "initialize" (the Dart side's WebRTC.initialize()) creates the audio
// processing controller, whose capture adapter the capture thread (here, the caller) drives.
package com.cloudwebrtc.webrtc

import com.cloudwebrtc.webrtc.audio.AudioProcessingController
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class FlutterWebRTCPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null

    /** Null until "initialize". */
    @Volatile var audioProcessingController: AudioProcessingController? = null
        private set

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        sharedSingleton = this
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "FlutterWebRTC.Method").also {
            it.setMethodCallHandler { call, result ->
                if (call.method == "initialize") {
                    if (audioProcessingController == null) audioProcessingController = AudioProcessingController()
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    companion object {
        @JvmStatic @Volatile var sharedSingleton: FlutterWebRTCPlugin? = null
            private set
    }
}
