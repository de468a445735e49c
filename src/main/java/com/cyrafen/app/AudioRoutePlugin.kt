package com.cyrafen.app

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Native audio-output probe: reports whether a headset or Bluetooth output is
 * currently routed, by asking `AudioManager.getDevices(OUTPUTS)` directly.
 */
class AudioRoutePlugin(private val context: Context) {

    private var channel: MethodChannel? = null

    fun register(flutterEngine: FlutterEngine) {
        // Replaces any previous channel reference; each call answers synchronously with the
        // current device list.
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
            .also { ch ->
                ch.setMethodCallHandler { call, result ->
                    when (call.method) {
                        "isHeadsetConnected" -> result.success(
                            hasOutput { isHeadsetType(it) },
                        )
                        "isBluetoothConnected" -> result.success(
                            hasOutput { isBluetoothType(it) },
                        )
                        else -> result.notImplemented()
                    }
                }
            }
    }

    /**
     * True when any routed output device matches [type].
     *
     * Any failure in the probe degrades to "assume loudspeaker" (false) instead
     * of propagating.
     */
    private inline fun hasOutput(type: (Int) -> Boolean): Boolean {
        // Throwable is caught so a failed service lookup or cast also reports false rather than
        // erroring the Dart call.
        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Matches any device in the output list, not only the one currently playing.
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { type(it.type) }
        } catch (t: Throwable) {
            // Safe default: assume loudspeaker.
            Log.w(TAG, "output probe failed, assuming loudspeaker: $t")
            false
        }
    }

    /**
     * The BLE type values are compared only on API 31+, where those constants exist.
     */
    private fun isBluetoothType(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                    type == AudioDeviceInfo.TYPE_BLE_SPEAKER))

    /**
     * True when audio will *not* come out of the loudspeaker.
     */
    private fun isHeadsetType(type: Int): Boolean =
        isBluetoothType(type) ||
            type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            type == AudioDeviceInfo.TYPE_LINE_ANALOG ||
            type == AudioDeviceInfo.TYPE_USB_ACCESSORY ||
            type == AudioDeviceInfo.TYPE_USB_DEVICE

    companion object {
        private const val TAG = "AudioRoutePlugin"
        private const val CHANNEL_NAME = "cyrafen/audio_route"
    }
}
