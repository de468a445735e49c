/*
 * Robolectric tests of the music mixer channel and the device audio bus as processors on the
 * WebRTC capture adapter. Music is registered as 8 kHz mono PCM with ShadowMediaExtractor and
 * started over cyrafen/music_mixer. Each test then drives the adapter with 10 ms frames of a
 * constant mic value and checks the samples that come back. The monitor's output is counted
 * through ShadowAudioTrack listeners. DeviceAudioBus is one shared object, so tearDown clears its
 * state and flags after each test. WebRTC must be initialized before the adapter getter is used.
 */
package com.cyrafen.app

import android.media.MediaFormat
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class MusicMixerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val engine = activity.get().flutterEngine!!
    private val dart = engine.dartExecutor.binaryMessenger
    /**
     * An object, shared by all tests and reset in tearDown.
     */
    private val bus = DeviceAudioBus

    @After
    fun tearDown() {
        // The activity is destroyed first; the bus is then detached, cleared and its flags reset,
        // so the next test starts clean.
        activity.destroy()
        bus.detach()
        bus.clear()
        bus.active.set(false)
        bus.voiceSilenced.set(false)
    }

    private fun mixer(method: String, vararg args: Pair<String, Any>) =
        dart.send("cyrafen/music_mixer", method, mapOf(*args))

    private fun initializeWebRtc() = dart.send("FlutterWebRTC.Method", "initialize")

    /**
     * The !! holds only after initializeWebRtc; before it the controller is null.
     */
    private val adapter
        get() = (engine.plugins.get(FlutterWebRTCPlugin::class.java) as FlutterWebRTCPlugin)
            .audioProcessingController!!.capturePostProcessing

    /** Registers 8 kHz mono music as a file and starts it. */
    private fun start(samples: ShortArray, path: String = "/music.wav"): Any? {
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        data.asShortBuffer().put(samples)
        val format = MediaFormat.createAudioFormat("audio/raw", 8000, 1)
        // µs per sample at 8 kHz is 125: 2000 samples last 250000 µs, which is why getDuration
        // reports 250 below.
        format.setLong(MediaFormat.KEY_DURATION, samples.size * 125L)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data.array())
        return mixer("start", "filePath" to path, "musicVolume" to 1.0).value
    }

    private fun constant(seconds: Int, value: Int) = ShortArray(8000 * seconds) { value.toShort() }

    /** One 10 ms capture frame at 48 kHz of a constant [mic], as the adapter hands it back 10 ms on. */
    private fun frame(mic: Float): FloatArray {
        // Sleeping 10 ms per frame spaces frames like real capture.
        Thread.sleep(10)
        val buffer = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 480) buffer.putFloat(i * 4, mic)
        // The adapter runs each added processor in order on this buffer in place.
        adapter.process(1, 480, buffer)
        return FloatArray(480) { buffer.getFloat(it * 4) }
    }

    private fun frameUntil(mic: Float, matches: (FloatArray) -> Boolean): FloatArray {
        // Gives up after 500 frames, at least 5 s.
        repeat(500) {
            val f = frame(mic)
            if (matches(f)) return f
        }
        throw AssertionError("no matching frame")
    }

    private fun rms(f: FloatArray) = sqrt(f.sumOf { it.toDouble() * it } / f.size)

    /**
     * Each sample must lie within 2 of the expected value.
     */
    private fun assertFrame(expected: Double, f: FloatArray) = f.forEach { assertEquals(expected, it.toDouble(), 2.0) }

    @Test
    fun musicIsMixedIntoTheMicStreamAndTheMonitorUntilTheEnd() {
        val monitored = AtomicInteger()
        // Counts the bytes written to any AudioTrack, that is, to the monitor.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> monitored.addAndGet(data.size) }
        val tone = ShortArray(2000) { (10000 * sin(2 * PI * 440 * it / 8000)).toInt().toShort() }
        // Before WebRTC is initialized, start answers false; afterwards, true.
        assertEquals(false, start(tone))
        initializeWebRtc()
        assertEquals(true, start(tone))
        // initialize reaches only processors already added, so it must follow start.
        adapter.initialize(48000, 1)

        // Waits for decoded music to reach the mic stream.
        frameUntil(0f) { rms(it) > 0 }
        // A sine of amplitude 10000 has an RMS of 10000/√2; at music gain 0.9 that is about 6364,
        // ±200.
        assertEquals(10000 * 0.9 / sqrt(2.0), rms(frame(0f)), 200.0)
        // 250 ms is the whole 2000-sample tone; this polls until the position reaches its end.
        frameUntil(0f) { mixer("getPosition").value == 250L }
        assertEquals(250L, mixer("getDuration").value)
        assertEquals(0.0, rms(frame(0f)), 0.0)
        // 250 ms at 48000 × 2 bytes a second is 24000 bytes; 20000 leaves slack.
        assertTrue(monitored.get() >= 20000)
        // start without a filePath fails with code ARG.
        assertEquals("ARG", mixer("start").errorCode)
    }

    @Test
    fun theMonitorPlaysOnWhenNothingTakesMusicFromTheRing() {
        val monitored = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> monitored.addAndGet(data.size) }
        fun monitorGetsFourSeconds() {
            repeat(1000) {
                // 4 s at 48000 × 2 bytes a second is 384000 bytes, less 100 of slack; the counter
                // is reset for the next check.
                if (monitored.get() >= 4 * 48000 * 2 - 100) return monitored.set(0)
                Thread.sleep(10)
            }
            throw AssertionError("monitor got ${monitored.get()} bytes")
        }
        // 4 s is twice the ring: with no capture processor, then with one that gets no callbacks.
        assertEquals(false, start(constant(4, 10000)))
        monitorGetsFourSeconds()
        initializeWebRtc()
        // A second path, so this track is registered apart from the first.
        assertEquals(true, start(constant(4, 10000), "/other.wav"))
        monitorGetsFourSeconds()
    }

    @Test
    fun pauseAndVolumeZeroLeaveTheMicAlone() {
        initializeWebRtc()
        start(constant(4, 10000))
        // The mic's 1000 comes back as 820 and the music's 10000 as 9000.
        frameUntil(1000f) { it[0] > 9000f }.let { assertFrame(820.0 + 9000.0, it) }
        mixer("pause")
        // While paused, the mic passes through at full level.
        assertFrame(1000.0, frame(1000f))
        mixer("resume")
        frameUntil(1000f) { it[0] > 9000f }
        mixer("setMusicVolume", "volume" to 0.0)
        // At volume 0 the mic is still scaled to 820.
        assertFrame(820.0, frame(1000f))
    }

    @Test
    fun micGateZeroesTheMicWithAndWithoutMusic() {
        initializeWebRtc()
        start(constant(4, 10000))
        mixer("setMicSilencedForMix", "silenced" to true)
        // With the gate closed only the music is left: 9000.
        frameUntil(1000f) { it[0] > 0f }.let { assertFrame(9000.0, it) }
        // keepVoiceGate keeps the processor registered, so the mic stays zeroed after the music
        // stops.
        mixer("stop", "keepVoiceGate" to true)
        assertFrame(0.0, frame(1000f))
        // Opening the gate releases the processor kept for it.
        mixer("setMicSilencedForMix", "silenced" to false)
        assertFrame(1000.0, frame(1000f))
    }

    @Test
    fun loudMicDucksTheMusicAndTheMixIsSoftLimited() {
        initializeWebRtc()
        start(constant(4, 10000))
        frameUntil(1000f) { it[0] > 9000f }
        // Mic RMS over 9000 ducks the music towards 0.55 of its level.
        repeat(30) { frame(12000f) }
        // 0.82 × 12000 + 0.55 × 9000 = 9840 + 4950 = 14790.
        assertFrame(0.82 * 12000 + 0.55 * 9000, frame(12000f))
        val limited = frame(32000f)
        // Unlimited, 0.82 × 32000 alone would be 26240 plus music; the test expects every sample
        // between 26214 and 32767.
        assertTrue(limited.all { it > 26214f && it < 32767f })
    }

    @Test
    fun deviceAudioBusMixesDeviceAudioIntoTheMicStream() {
        // attach fails until WebRTC is initialized; once it is, repeated attaches still answer
        // true.
        assertFalse(bus.attach(engine))
        initializeWebRtc()
        assertTrue(bus.attach(engine))
        assertTrue(bus.attach(engine))
        bus.volume = 1f
        bus.duckingEnabled = false
        bus.active.set(true)
        // With one processor only the first 480 samples are mixed into this frame.
        bus.write(ShortArray(960) { 10000 }, 960)
        // 0.85 × 10000 + 0.85 × 1000 = 9350.
        assertFrame(0.85 * 10000 + 0.85 * 1000, frame(1000f))
        bus.meter(ShortArray(480) { 4000 }, 480, 10)
        bus.meter(ShortArray(480), 480, 10)
        // One 4000-level chunk, then one silent one, is expected to leave 0.15 × 0.7 = 0.105.
        assertEquals(0.15f * 0.7f, bus.captureLevel, 0.001f)
        // One silent 10 ms chunk counts 10 ms of silence; clear() sets it back to 0.
        assertEquals(10L, bus.silentMs)
        bus.clear()
        assertEquals(0L, bus.silentMs)
        // With the bus emptied, the mic passes unchanged.
        assertFrame(1000.0, frame(1000f))
        bus.voiceSilenced.set(true)
        assertFrame(0.0, frame(1000f))
        bus.detach()
        // After detach, neither the bus's gate nor its audio applies.
        assertFrame(1000.0, frame(1000f))
    }

    @Test
    fun musicMixerRunsBeforeTheBusAndOwnsTheMicGate() {
        initializeWebRtc()
        bus.attach(engine)
        bus.volume = 1f
        bus.duckingEnabled = false
        bus.active.set(true)
        // The bus's gate is set; the mixer's open gate must win.
        bus.voiceSilenced.set(true)
        start(constant(4, 10000))
        bus.write(ShortArray(480) { 1000 }, 480)
        // Mixer, then bus: the mic stays, as the mixer's gate is registered and open.
        val f = frameUntil(1000f) { bus.write(ShortArray(480) { 1000 }, 480); it[0] > 8000f }
        // 0.85 × 1000 + 0.85 × (820 + 9000) = 850 + 8347 = 9197.
        assertFrame(0.85 * 1000 + 0.85 * (0.82 * 1000 + 0.9 * 10000), f)
        // Without the mixer the bus zeroes the mic itself.
        mixer("stop")
        // With the mixer stopped, the bus zeroes the mic, leaving only its own 0.85 × 1000.
        assertFrame(0.85 * 1000, frame(1000f))
    }
}
