package com.cyrafen.app

import android.util.Log
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import io.flutter.embedding.engine.FlutterEngine
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * Ring buffer of in-app device audio (mono 16-bit PCM at [RATE] Hz) that is
 * mixed into the WebRTC microphone stream through an
 * [AudioProcessingAdapter.ExternalAudioFrameProcessing] processor on the
 * capture post-processing adapter of `FlutterWebRTCPlugin`'s audio processing
 * controller.
 */
object DeviceAudioBus {
    const val RATE = 48000
    private const val TAG = "DeviceAudio"

    // 2s ring at RATE.
    private const val CAPACITY = 96000
    // If the reader falls behind writer by more than max-latency samples
    // (200 ms at RATE), chase: snap reader close to writer. Prevents unbounded
    // drift when the device audio source pushes faster than playback consumes.
    private const val MAX_LATENCY = 9600
    private val ring = ShortArray(CAPACITY)

    // Ring write/read positions.
    @Volatile private var writeIdx = 0
    @Volatile private var readIdx = 0

    /**
     * Samples queued for reading, 0..CAPACITY-1; e.g. writeIdx=10, readIdx=95990 gives
     * (10-95990+96000)%96000 = 20.
     */
    private inline val fill: Int get() = (writeIdx - readIdx + CAPACITY) % CAPACITY

    val active = AtomicBoolean(false)

    // Software mic silencing. While true, [Processor.process] zeros the mic
    // samples before mixing (unless the music mixer's gate is registered), so
    // only the bus music is sent.
    val voiceSilenced = AtomicBoolean(false)

    @Volatile var volume: Float = 0.8f
    // Duck bus music while voice is present (soft sidechain).
    @Volatile var duckingEnabled: Boolean = true

    // Smoothed mic level (0..1), updated by [meter].
    @Volatile var captureLevel: Float = 0f
    // Milliseconds of consecutive near-silent mic input, updated by [meter].
    @Volatile var silentMs: Long = 0L

    // Soft limiter threshold for the mixed signal.
    private const val SOFT_KNEE = 26214f
    private const val MIC_HEADROOM = 0.85f
    // Gain applied to the bus music before the soft limiter.
    private const val MIX_HEADROOM = 0.85f

    fun meter(src: ShortArray, n: Int, chunkMs: Int) {
        if (n <= 0) return
        var acc = 0.0
        for (i in 0 until n) {
            val t = src[i].toDouble(); acc += t * t
        }
        val rms = sqrt(acc / n)
        // RMS of 8000 or more maps to full level; e.g. RMS 4000 gives 0.5.
        val frameLevel = (rms / 8000.0).coerceIn(0.0, 1.0).toFloat()
        // Exponential smoothing: each chunk contributes 30%, so one spike cannot set the level
        // alone.
        captureLevel = captureLevel * 0.7f + frameLevel * 0.3f
        // Any chunk at or above RMS 60 resets the silence counter to zero.
        silentMs = if (rms < 60.0) silentMs + chunkMs else 0L
    }

    @Synchronized
    fun write(src: ShortArray, n: Int) {
        var w = writeIdx
        for (i in 0 until n) {
            ring[w] = src[i]
            w = (w + 1) % CAPACITY
        }
        writeIdx = w
        // After the snap fill is exactly MAX_LATENCY, so at most 200 ms of music is queued.
        if (fill > MAX_LATENCY) {
            readIdx = (writeIdx - MAX_LATENCY + CAPACITY) % CAPACITY
        }
    }

    @Synchronized
    fun clear() {
        // Drops queued samples by moving the reader; ring contents stay untouched.
        readIdx = writeIdx
        captureLevel = 0f
        silentMs = 0L
    }

    private var engineRef: FlutterEngine? = null

    @Synchronized
    private fun read(dst: ShortArray, n: Int): Int {
        // Returns fewer than n samples when the ring holds less; the caller must use the return
        // value.
        val take = minOf(fill, n)
        var r = readIdx
        for (i in 0 until take) {
            dst[i] = ring[r]
            r = (r + 1) % CAPACITY
        }
        readIdx = r
        return take
    }

    private var processor: Processor? = null
    private var adapter: AudioProcessingAdapter? = null

    /** Optional consumer of PCM bytes, set from outside. */
    @Volatile var pcmSink: ((ByteArray) -> Unit)? = null

    fun attach(engine: FlutterEngine?): Boolean {
        // A null engine keeps the previously remembered one, so later retries can still find the
        // plugin.
        if (engine != null) engineRef = engine

        // Prefer the FlutterWebRTCPlugin registered on the engine; fall back to
        // its shared singleton when the engine has none or the lookup fails.
        val fromEngine: FlutterWebRTCPlugin? = try {
            engineRef?.plugins?.get(FlutterWebRTCPlugin::class.java) as? FlutterWebRTCPlugin
        } catch (e: Throwable) { null }
        val fwp: FlutterWebRTCPlugin? = fromEngine ?: FlutterWebRTCPlugin.sharedSingleton

        val controller = runCatching {
            fwp?.audioProcessingController
        }.getOrNull()
        if (controller == null) {
            Log.w(TAG, "attach failed: no WebRTC audio processing controller (is the room connected?)")
            return false
        }
        
        val adapter = controller.capturePostProcessing
        // Already attached to this adapter: no-op, so repeated calls do not add duplicate
        // processors.
        if (processor != null && this.adapter === adapter) return true
        // Removes any processor left on an older adapter before attaching a fresh one.
        detach()
        val p = Processor()
        adapter.addProcessor(p)
        processor = p
        this.adapter = adapter
        Log.i(TAG, "processor attached")
        return true
    }

    /** Re-adds the processor so it sits at the end of the adapter's chain,
     * after the music mixer. */
    fun moveToEnd() {
        val p = processor ?: return
        val a = adapter ?: return

        try {
            a.removeProcessor(p)  // Remove and re-add so this processor runs last
            a.addProcessor(p)
            Log.i(TAG, "processor moved after music mixer")
        } catch (e: Throwable) {
            Log.w(TAG, "moveToEnd: $e")
        }
    }

    /** Removes the processor from the capture post-processing adapter, if
     * attached. */
    fun detach() {
        val p = processor ?: return
        try { adapter?.removeProcessor(p) } catch (e: Throwable) { Log.w(TAG, "removeProcessor: $e") }
        processor = null
        adapter = null
        Log.i(TAG, "processor detached")
    }

    class Processor : AudioProcessingAdapter.ExternalAudioFrameProcessing {
        private val scratch = ShortArray(1024 * 4)
        /**
         * Duck gain persists across callbacks so the envelope can attack and release smoothly.
         */
        private var duck = 1.0

        override fun initialize(sampleRateHz: Int, numChannels: Int) {}
        override fun reset(newRate: Int) {}

        override fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
            // APM buffer is little-endian float; ByteBuffer defaults to big-endian.
            val bytes = buffer.order(ByteOrder.LITTLE_ENDIAN)
            val stride = Float.SIZE_BYTES
            // Clamped to the buffer's capacity so every float read and write stays in bounds.
            val frames = numFrames.coerceAtMost(bytes.capacity() / stride)
            if (frames <= 0) return
            val silenced = voiceSilenced.get()

            // Zero the mic samples while voice is silenced, unless the music
            // mixer's gate is registered.
            if (silenced && !MusicMixerPlugin.gateRegistered) {
                for (i in 0 until frames) {
                    bytes.putFloat(i * stride, 0f)
                }
            }

            // Checked after silencing so the mic is still muted while the bus is inactive.
            if (!active.get()) return

            // Callback rate derived from the frame count (10 ms frames); RATE if implausible.
            val rate = (numFrames * 100).takeIf { it in 7000..50000 } ?: RATE
            // Ring samples this callback consumes; e.g. 160 frames at 16000 Hz take 480 samples.
            val srcFrames = if (rate == RATE) frames else ((frames.toLong() * RATE) / rate).toInt()
            // At least 1 and at most the 4096-sample scratch buffer.
            val srcCount = srcFrames.coerceIn(1, scratch.size)
            val got = read(scratch, srcCount)
            // Empty ring: the mic samples pass through without music or headroom scaling.
            if (got <= 0) return

            // Sidechain: duck the music while the mic is loud.
            if (duckingEnabled && !silenced) {
                // Mic RMS sets the duck target; fast attack, slow release.
                var sum = 0.0
                for (i in 0 until frames) {
                    val v = bytes.getFloat(i * stride).toDouble()
                    sum += v * v
                }
                val rms = sqrt(sum / frames)
                // Linear between 1.0 at RMS 3000 and 0.45 at 9000; e.g. RMS 6000 gives 0.725.
                val target = when {
                    rms > 9000.0 -> 0.45
                    rms < 3000.0 -> 1.0
                    else -> 1.0 - 0.55 * ((rms - 3000.0) / 6000.0)
                }
                // Moves 30% toward a lower target per callback, but only 1% toward a higher one.
                val speed = if (target < duck) 0.3 else 0.01
                duck = speed * target + (1.0 - speed) * duck
            } else {
                // With ducking off or voice silenced the music returns to full gain at once.
                duck = 1.0
            }

            // Example: volume 0.8 and no ducking give 0.85 * 0.8 = 0.68.
            val g = MIX_HEADROOM * volume.coerceIn(0f, 1f) * duck.toFloat()
            for (i in 0 until frames) {
                val srcIdx = if (rate == RATE) i else ((i.toLong() * RATE) / rate).toInt()
                // When the ring held fewer samples than needed, the last one is repeated.
                val s = srcIdx.coerceIn(0, got - 1)
                val o = i * stride
                val mixed = g * scratch[s] + bytes.getFloat(o) * MIC_HEADROOM
                val a = abs(mixed)
                // Above the knee, tanh compresses the excess so the magnitude stays below 26214 +
                // 6554 = 32768.
                val limited = if (a > SOFT_KNEE) {
                    val over = a - SOFT_KNEE
                    val t = tanh(over / 6554f)
                    val outMag = SOFT_KNEE + t * 6554f
                    if (mixed >= 0) outMag else -outMag
                } else mixed
                // Output is kept in 16-bit sample range.
                bytes.putFloat(o, limited.coerceIn(-32768f, 32767f))
            }
        }
    }
}
