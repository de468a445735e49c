/*
 * Runs the app under Robolectric and plays a script file against it, one command a line. Lines
 * starting with @ set the audio output devices, register a WAV file as media, push a synthetic mic
 * tone through the WebRTC capture adapter, create a platform view, or run the main looper for a
 * while. Any other line is sent as a method call of the form channel, method, optional JSON
 * object. Every reply is printed, and so is every message heard back through dartListener. The
 * activity is built when the field initializers run and is destroyed after the last line.
 */
package com.cyrafen.app

import android.content.Context
import android.media.AudioManager
import android.media.MediaFormat
import android.os.Looper
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Starts the app (MainActivity) and plays the Dart side from a script, one step a line:
 * `mvn -B -q -Pexample test -Dscript=example/session.txt`. The steps are in README.md.
 */
@RunWith(RobolectricTestRunner::class)
class Session {
    /**
     * setup() runs the activity through onCreate, which creates the engine and calls
     * configureFlutterEngine to register the plugins.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * flutterEngine is set only between onCreate and onDestroy, so the !! holds right after
     * setup().
     */
    private val engine = activity.get().flutterEngine!!
    private val dart = engine.dartExecutor.binaryMessenger

    @Test
    fun run() {
        // Sends Robolectric's log output to stdout, so app logs interleave with the printed
        // results.
        ShadowLog.stream = System.out
        dart.dartListener = { channel, method, args -> println("<- $channel $method $args") }
        // error() throws IllegalStateException, so a run without -Dscript fails before any step.
        val script = System.getProperty("script") ?: error("name a script: -Dscript=FILE")
        for (line in File(script).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            // The limit of 3 keeps the third field whole, spaces included, so the JSON arguments
            // survive: "cyrafen/music_mixer start {"a": 1}" gives channel, method and the JSON.
            val words = line.split(Regex("\\s+"), 3)
            when (words[0]) {
                "@outputs" -> outputs(line.split(Regex("\\s+")).drop(1).map { it.toInt() })
                "@media" -> media(words[1])
                "@mic" -> mic(words[1].toInt(), words[2].toFloat())
                "@view" -> {
                    // Appending "" lets a line with no params still destructure: "@view vap_view
                    // 1" becomes vap_view, 1, "", and parse("") gives null params.
                    val (type, id, params) = (line.split(Regex("\\s+"), 4) + listOf("")).drop(1)
                    val create = mapOf("id" to id.toInt(), "viewType" to type, "params" to parse(params))
                    println("$line -> " + dart.send("flutter/platform_views", "create", create))
                }
                "@wait" -> runMainLooper(words[1].toLong())
                else -> println("${words[0]} ${words[1]} -> " + dart.send(words[0], words[1], parse(words.getOrNull(2))))
            }
        }
        // Destroying runs onDestroy, which calls cleanUpFlutterEngine and then destroys the
        // engine.
        activity.destroy()
    }

    private fun outputs(types: List<Int>) {
        val am = activity.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        shadowOf(am).setOutputDevices(types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
    }

    /** Registers a 16-bit PCM WAV file with the media extractor, under its path. */
    private fun media(path: String) {
        // RIFF chunks follow a 12-byte header, each an ASCII id and a little-endian size; the walk
        // starts at 12.
        val wav = ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var rate = 0
        var channels = 0
        var at = 12
        while (at + 8 <= wav.limit()) {
            val id = String(ByteArray(4) { wav.get(at + it) })
            val size = wav.getInt(at + 4)
            if (id == "fmt ") {
                // In "fmt ", channels sit 10 bytes into the chunk and the rate 12; bits per sample
                // aren't read and are taken as 16.
                channels = wav.getShort(at + 10).toInt()
                rate = wav.getInt(at + 12)
            } else if (id == "data") {
                // Clipped to the bytes actually in the file, in case the size field claims more.
                val data = ByteArray(minOf(size, wav.limit() - at - 8)) { wav.get(at + 8 + it) }
                val format = MediaFormat.createAudioFormat("audio/raw", rate, channels)
                // Duration in µs = frames × 1e6 / rate, with frames = bytes / (2 × channels):
                // 96000 bytes of 48 kHz stereo is 24000 frames, or 500000 µs.
                format.setLong(MediaFormat.KEY_DURATION, data.size / (2L * channels) * 1_000_000 / rate)
                // A MediaExtractor later opened on this path gets this track.
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data)
                println("@media $path -> ${rate} Hz, $channels ch, ${format.getLong(MediaFormat.KEY_DURATION) / 1000} ms")
                return
            }
            // Chunks of odd size carry one pad byte, hence size % 2.
            at += 8 + size + size % 2
        }
        error("$path: no PCM data")
    }

    /** WebRTC's capture thread for [ms]: a 440 Hz tone of [amplitude] through the capture adapter. */
    private fun mic(ms: Int, amplitude: Float) {
        val plugin = engine.plugins.get(FlutterWebRTCPlugin::class.java) as FlutterWebRTCPlugin
        // The controller exists only after "initialize" on FlutterWebRTC.Method; until then the
        // step prints and returns.
        val adapter = plugin.audioProcessingController?.capturePostProcessing
            ?: return println("@mic $ms $amplitude -> no audio processing controller (WebRTC not initialized)")
        adapter.initialize(48000, 1)
        // 480 little-endian floats: 10 ms of mono at 48 kHz.
        val buffer = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.LITTLE_ENDIAN)
        var sum = 0.0
        var n = 0
        val start = System.nanoTime()
        // ms / 10 whole frames; under 10 ms none run, and the n == 0 branch reports 0.
        for (frame in 0 until ms / 10) {
            // The phase carries on through n, so the tone stays continuous across frames.
            for (i in 0 until 480) buffer.putFloat(i * 4, amplitude * sin(2 * PI * 440 * (n + i) / 48000).toFloat())
            adapter.process(1, 480, buffer)
            // RMS is taken from the buffer after every processor has run, in the same float units
            // as amplitude.
            for (i in 0 until 480) buffer.getFloat(i * 4).let { sum += it.toDouble() * it }
            n += 480
            // Sleeping to a fixed schedule (start + k × 10 ms) keeps oversleeping from adding up;
            // a late frame doesn't sleep.
            val next = start + (frame + 1) * 10_000_000L
            Thread.sleep(maxOf(0L, (next - System.nanoTime()) / 1_000_000))
        }
        println("@mic $ms $amplitude -> rms ${if (n == 0) 0 else sqrt(sum / n).toInt()}")
    }

    /**
     * Idles the main looper every 10 ms, so work posted from other threads runs during the wait,
     * and once more at the end.
     */
    private fun runMainLooper(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A blank argument sends null; otherwise the text must be a JSON object.
     */
    private fun parse(text: String?) = if (text.isNullOrBlank()) null else json(JSONObject(text))

    /** JSON as Flutter's codec hands it over: numbers with a point as Double, whole ones as Integer. */
    private fun json(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { json(value.get(it)) }
        is JSONArray -> List(value.length()) { json(value.get(it)) }
        // Maps JSON null to Kotlin null.
        JSONObject.NULL -> null
        else -> value
    }
}
