/*
 * Exercises the app's channels through the engine's messenger under Robolectric, with a fresh
 * activity for each test. The audio route channel answers from the AudioManager shadow's output
 * devices. The vap channel reports the platform version. A vap_view platform view is created over
 * flutter/platform_views, plays a file and reports completion or failure back to Dart. After
 * dispose it stops answering.
 */
package com.cyrafen.app

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart: BinaryMessenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /**
     * With no arguments, the device list is emptied.
     */
    private fun outputs(vararg types: Int) {
        val am = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        shadowOf(am).setOutputDevices(types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
    }

    @Test
    fun audioRouteReportsHeadsetAndBluetooth() {
        outputs(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        assertEquals(true, dart.send("cyrafen/audio_route", "isHeadsetConnected").value)
        assertEquals(false, dart.send("cyrafen/audio_route", "isBluetoothConnected").value)
        // An A2DP output counts as both a headset and Bluetooth.
        outputs(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        assertEquals(true, dart.send("cyrafen/audio_route", "isHeadsetConnected").value)
        assertEquals(true, dart.send("cyrafen/audio_route", "isBluetoothConnected").value)
        outputs()
        assertEquals(false, dart.send("cyrafen/audio_route", "isHeadsetConnected").value)
        assertEquals(false, dart.send("cyrafen/audio_route", "isBluetoothConnected").value)
        // Only the connection queries are implemented on this channel.
        assertTrue(dart.send("cyrafen/audio_route", "isSpeakerOn").notImplemented)
    }

    @Test
    fun vapReportsPlatformVersion() {
        // The expected string follows the SDK level Robolectric runs the test on.
        assertEquals("Android 15", dart.send("vap", "getPlatformVersion").value)
    }

    @Test
    fun vapViewPlaysFilesAndTellsDart() {
        // Thread-safe, since messages may be added while hear() reads the list.
        val heard = CopyOnWriteArrayList<String>()
        dart.dartListener = { channel, method, args -> heard += "$channel $method $args" }
        fun hear(message: String) {
            // Polls for about 3 s, idling the main looper each time so the view's posted callbacks
            // get delivered.
            repeat(300) {
                shadowOf(Looper.getMainLooper()).idle()
                if (message in heard) return
                Thread.sleep(10)
            }
            throw AssertionError("not heard: $message in $heard")
        }
        val create = mapOf("id" to 1, "viewType" to "vap_view")
        // The create call answers with the view id.
        assertEquals(1, dart.send("flutter/platform_views", "create", create).value)

        // A readable empty file plays through to onComplete.
        val file = File.createTempFile("anim", ".mp4")
        dart.send("vap_view_1", "playPath", mapOf("path" to file.path))
        hear("vap_view_1 onComplete null")
        // An unreadable path fails with errorType 1.
        dart.send("vap_view_1", "playPath", mapOf("path" to "/missing.mp4"))
        hear("vap_view_1 onFailed {errorType=1, errorMsg=can't read /missing.mp4}")
        assertEquals("ARG", dart.send("vap_view_1", "playPath", emptyMap<String, Any>()).errorCode)

        dart.send("flutter/platform_views", "dispose", mapOf("id" to 1))
        // After dispose, the view's channel has no handler.
        assertTrue(dart.send("vap_view_1", "stop").notImplemented)
    }
}
