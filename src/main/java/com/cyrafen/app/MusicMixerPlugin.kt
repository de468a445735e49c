/*
 * Plays an audio file into an outgoing WebRTC call while the host also hears it locally. A Flutter
 * method channel starts and controls playback. Each start spawns a decode thread that turns the
 * file into 48 kHz mono 16-bit samples. The thread pushes them into a single-producer ring buffer
 * and also writes them to a streaming AudioTrack. A processor registered on WebRTC's capture
 * post-processing drains the ring on the audio thread and mixes it into the mic frames with
 * ducking and soft limiting. The platform thread, decode thread and audio callback share atomics
 * and volatile fields, and a session counter makes stale threads and callbacks stop acting.
 */
package com.cyrafen.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import com.cloudwebrtc.webrtc.audio.AudioProcessingController
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * Streams a music file (mp3/m4a/etc.) into the WebRTC outgoing audio track so
 * viewers hear it, and plays it locally so the host hears it too.
 *
 * How it works:
 *   1. A [MediaExtractor] + [MediaCodec] decode the file to PCM, which is
 *      downmixed and resampled to 48 kHz mono and written into a ring buffer.
 *   2. We register an [AudioProcessingAdapter.ExternalAudioFrameProcessing]
 *      on the WebRTC capture-post-processing chain. Each callback mixes music
 *      samples from the ring into the captured mic frames.
 *   3. The same decoded samples are written into a local [AudioTrack] in
 *      MODE_STREAM so the host hears the music over their speaker or headset.
 *
 * Dependencies of the existing plugin chain that we rely on:
 *   * `FlutterWebRTCPlugin.audioProcessingController` is populated only
 *     after WebRTC.initialize() has run; without it the music is not
 *     broadcast.
 *   * sampleRate is read from the initialize/reset callbacks.
 */
class MusicMixerPlugin(private val context: Context) {

    /**
     * Shared constants and the registration flag; all timing constants are in milliseconds except
     * SUMMARY_INTERVAL_NS.
     */
    companion object {
        private const val TAG = "MusicMixerPlugin"
        private const val CHANNEL_NAME = "cyrafen/music_mixer"

        /**
         * Rate the ring samples are treated as having: the monitor track plays at it, and
         * process() converts callback frame counts against it.
         */
        private const val INTERNAL_SAMPLE_RATE = 48000

        // Mix headroom: prevent clipping when voice + music overlap.
        private const val MIC_HEADROOM = 0.82f
        /**
         * Mic and music are scaled separately before summing; two full-scale inputs give
         * 0.82·32767 + 0.90·32767 ≈ 56359, which the soft limiter in process() then pulls back
         * under 32767.
         */
        private const val MIX_HEADROOM = 0.90f

        // Max samples we process in one AudioProcessing callback.
        private const val MAX_SAMPLES_PER_CALLBACK = 4096

        // Above this level the mix is soft-limited.
        private const val SOFT_KNEE = 26214f // below this, no soft limiting

        /**
         * True while [MusicCaptureProcessor] is registered with WebRTC's audio
         * pipeline. May be read from other threads, hence @Volatile.
         */
        @JvmStatic
        @Volatile
        var gateRegistered: Boolean = false

        /**
         * stopPlayback waits this long for the old decode thread; a new thread then waits up to
         * PREVIOUS_THREAD_JOIN_MS more off the platform thread, and health lines are logged at
         * most every HEALTH_INTERVAL_MS.
         */
        private const val STOP_JOIN_MS = 500L
        private const val PREVIOUS_THREAD_JOIN_MS = 2000L
        private const val HEALTH_INTERVAL_MS = 5000L

        // Monitor gain on the loudspeaker. Headset/BT keeps full gain.
        private const val LOUDSPEAKER_MONITOR_GAIN = 0.32f
        /**
         * Both drainRing and enqueueMonoSamples give up once readIdx has not moved for this long
         * while unpaused.
         */
        private const val DRAIN_STALL_MS = 3000L
        /**
         * writeMonitor abandons a chunk after this many consecutive zero-length writes, each
         * followed by a 5 ms sleep.
         */
        private const val MONITOR_MAX_ZERO_WRITES = 5
        /**
         * Length of the statistics window that process() summarises in one log line.
         */
        private const val SUMMARY_INTERVAL_NS = 5_000_000_000L

        /**
         * Identity hash in hex, used only in log lines to tell instances apart; it says nothing
         * about the object's contents.
         */
        private inline fun hex(o: Any?): String =
            if (o == null) "null"
            else Integer.toHexString(System.identityHashCode(o))
    }

    private var methodChannel: MethodChannel? = null
    private var currentEngineHolder: FlutterEngine? = null

    /**
     * isPlaying together with the session number decides whether any thread may still act; see
     * isActive.
     */
    private val isPlaying = AtomicBoolean(false)
    private val isPaused = AtomicBoolean(false)
    /**
     * When true, process() zeroes the mic samples before mixing, so only music is sent; it also
     * decides whether stop may keep the processor registered.
     */
    private val micSilencedForMix = AtomicBoolean(false)

    /**
     * Music volume in Q15: 0 is silent, 32767 is full; a Dart volume of 0.5 becomes 16383.
     */
    private val musicVolumeQ15 = AtomicInteger(Short.MAX_VALUE.toInt())
    private val positionMs = AtomicInteger(0)
    private val durationMs = AtomicInteger(0)
    /**
     * -1 means no seek pending; the decode loop takes a request with getAndSet, so only the latest
     * one is applied and each is applied once.
     */
    private val seekPendingMs = AtomicInteger(-1)

    /**
     * 1.0 with a headset-type output present, LOUDSPEAKER_MONITOR_GAIN otherwise; refreshed by
     * refreshMonitorGain.
     */
    @Volatile private var monitorGain = 1.0f
    /**
     * Written by the audio callback with its current duck level and read by the decode thread, so
     * the local monitor ducks along with the broadcast.
     */
    @Volatile private var sharedDuckGain = 1.0f
    /**
     * Last volume actually set on the monitor track, so applyMonitorVolume can skip changes of
     * 0.01 or less.
     */
    private var appliedMonitorVolume = -1f

    private var playbackThread: Thread? = null
    @Volatile private var monitorTrack: AudioTrack? = null

    /**
     * Incremented by every start and every stop; a thread or callback holding an older number sees
     * isActive/isCurrent fail and stops writing state. isCurrent ignores isPlaying so cleanup can
     * still tell whether it belongs to the latest start.
     */
    private val session = AtomicInteger(0)
    private fun isActive(s: Int) = isPlaying.get() && session.get() == s
    private fun isCurrent(s: Int) = session.get() == s

    /**
     * The processor and the adapter it was added to are tracked together so reuse can be decided
     * by adapter identity and removal targets the right adapter.
     */
    private var registeredProcessor: MusicCaptureProcessor? = null
    private var registeredAdapter: AudioProcessingAdapter? = null
    /**
     * True only while stop(keepVoiceGate) left the processor registered to keep muting the mic; a
     * later unsilence then removes it.
     */
    private var keptForGate = false

    /**
     * Reset on each start so the first process() call of every playback logs its buffer layout
     * once.
     */
    @Volatile private var firstProcessLogPending = true
    private var lastHealthMs = 0L
    private var lastHealthCalls = 0L

    // ---------- Ring buffer ----------
    private val ringCapacity = INTERNAL_SAMPLE_RATE * 2
    /**
     * 96000 samples, two seconds at 48 kHz. One slot always stays empty to tell full from empty,
     * so at most 95999 samples are queued.
     */
    private val ring = ShortArray(ringCapacity)
    /**
     * Single producer, single consumer: only the decode thread advances writeIdx, and only the
     * audio callback moves readIdx (via dequeueMonoSamples and consumeRingReset).
     */
    @Volatile private var writeIdx: Int = 0
    @Volatile private var readIdx: Int = 0
    // readIdx where the writer last gave up waiting for the consumer, or -1.
    private var stalledReadIdx = -1
    /**
     * A reset is requested by the writer and carried out by the reader, so the writer never writes
     * readIdx; the target is the writeIdx at request time.
     */
    @Volatile private var ringResetTarget: Int = 0
    private val ringResetRequested = AtomicBoolean(false)

    /**
     * Marks everything queued so far as discarded; the next process() call jumps readIdx to this
     * point.
     */
    private fun requestRingReset() {
        ringResetTarget = writeIdx
        ringResetRequested.set(true)
    }

    /**
     * The plain get keeps the common no-reset case cheap; getAndSet makes only one call act on a
     * request. The jump is taken only if the target lies between readIdx and writeIdx: with
     * readIdx 1000, writeIdx 5000 and target 4000, ahead is 3000 ≤ 4000 and the reader skips
     * forward. If the reader is already past the target (target 1000, readIdx 1500), ahead is
     * 95500 and the jump is skipped so readIdx never moves backwards.
     */
    private fun consumeRingReset() {
        if (!ringResetRequested.get()) return
        if (!ringResetRequested.getAndSet(false)) return
        val target = ringResetTarget
        val consumedAhead =
            (target - readIdx + ringCapacity) % ringCapacity
        val filled =
            (writeIdx - readIdx + ringCapacity) % ringCapacity
        if (consumedAhead <= filled) readIdx = target
    }

    /**
     * Chooses full monitor gain if any output of a headphone, line, Bluetooth or USB type is
     * listed, not only the active route. BLE types count only on API 31 and up. A failed probe
     * counts as loudspeaker. Called at start and each time playback enters a new two-second block.
     */
    private fun refreshMonitorGain() {
        val headset =
            try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                    val t = it.type
                    t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        t == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        t == AudioDeviceInfo.TYPE_LINE_ANALOG ||
                        t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        t == AudioDeviceInfo.TYPE_USB_HEADSET ||
                        t == AudioDeviceInfo.TYPE_USB_DEVICE ||
                        t == AudioDeviceInfo.TYPE_USB_ACCESSORY ||
                        ((t == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                            t == AudioDeviceInfo.TYPE_BLE_SPEAKER)
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "headset probe failed, assuming loudspeaker: $e")
                false
            }
        val g = if (headset) 1.0f else LOUDSPEAKER_MONITOR_GAIN
        if (g != monitorGain) {
            monitorGain = g
            Log.d(TAG, "monitor gain -> $g (headset=$headset)")
        }
    }

    // ---------- Public commands ----------

    fun register(engine: FlutterEngine) {
        // Handles all control calls; every command answers on the calling thread, and
        // startPlayback and stopPlayback block it for up to STOP_JOIN_MS while the old thread is
        // joined.
        val channel =
            MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "start" -> {
                        // A missing path answers with an ARG error and starts nothing.
                        val path = call.argument<String>("filePath")
                            ?: return@setMethodCallHandler result.error("ARG", "filePath missing", null)
                        val vol = (call.argument<Double>("musicVolume") ?: 1.0)
                            .coerceIn(0.0, 1.0)
                        // Replies with whether a capture processor is registered; false means the
                        // music plays only on the local monitor.
                        result.success(startPlayback(engine, path, vol))
                    }
                    "stop" -> {
                        // The gate is kept only when the caller asks for it and the mic is
                        // currently silenced; the processor then stays registered and keeps
                        // zeroing mic frames with no music.
                        val wantKeep =
                            (call.argument<Boolean>("keepVoiceGate") == true) &&
                                micSilencedForMix.get()
                        if (wantKeep) {
                            Log.w(TAG, "stop: keeping voice gate (host mic state unconfirmed)")
                        }
                        stopPlayback(releaseProcessor = !wantKeep)
                        // Set after stopPlayback, whose removal path clears it, and only when a
                        // processor really remained.
                        keptForGate = wantKeep && registeredProcessor != null
                        result.success(true)
                    }
                    "pause" -> { isPaused.set(true); result.success(true) }
                    "resume" -> { isPaused.set(false); result.success(true) }
                    "seek" -> {
                        // Negative or missing positions become 0. The value is only stored; the
                        // decode loop clamps it to the duration and applies it on its next pass.
                        val ms = (call.argument<Number>("positionMs")?.toInt() ?: 0)
                            .coerceAtLeast(0)
                        seekPendingMs.set(ms)
                        result.success(true)
                    }
                    "setMusicVolume" -> {
                        val v = (call.argument<Double>("volume") ?: 1.0)
                            .coerceIn(0.0, 1.0)
                        // Takes effect on the next process() call and monitor write without
                        // restarting anything.
                        musicVolumeQ15.set((v * Short.MAX_VALUE).toInt())
                        result.success(true)
                    }
                    "setMicSilencedForMix" -> {
                        // Unsilencing after a kept-gate stop removes the leftover processor, but
                        // only when nothing is playing, since a playing track still needs it.
                        val s = call.argument<Boolean>("silenced") == true
                        micSilencedForMix.set(s)
                        if (!s && keptForGate && !isPlaying.get()) {
                            Log.i(TAG, "gate opened: releasing processor kept by stop(keepVoiceGate)")
                            removeCaptureProcessor(session.get())
                        }
                        result.success(true)
                    }
                    "getPosition" -> result.success(positionMs.get().toLong())
                    "getDuration" -> result.success(durationMs.get().toLong())
                    else -> result.notImplemented()
                }
            } catch (t: Throwable) {
                // Any exception thrown while handling a call is logged and returned as an ERR
                // error instead of escaping into the channel.
                Log.e(TAG, "method ${call.method} failed", t)
                result.error("ERR", t.message ?: "unknown", null)
            }
        }
        methodChannel = channel
    }

    /**
     * Samples waiting in the ring; with writeIdx 10 and readIdx 95990 it is (10 − 95990 + 96000) %
     * 96000 = 20.
     */
    private fun ringFill(): Int = (writeIdx - readIdx + ringCapacity) % ringCapacity

    /**
     * Stops the previous track but keeps its processor for reuse, resets shared state, takes a new
     * session, registers or reuses the capture processor, starts the monitor track, and only then
     * launches the decode thread. The return value reports only whether broadcasting is possible.
     */
    private fun startPlayback(engine: FlutterEngine, filePath: String, initialVolume: Double): Boolean {
        // Returns the old thread only if it outlived the short join; the new decode thread waits
        // for it longer so the platform thread is not blocked.
        val previousThread = stopPlayback(releaseProcessor = false)
        keptForGate = false
        // Discards audio still queued from the previous track; repeated at 284 for anything the
        // old thread appended before it exited.
        requestRingReset()
        musicVolumeQ15.set((initialVolume * Short.MAX_VALUE).toInt())
        isPaused.set(false)
        seekPendingMs.set(-1)
        positionMs.set(0)
        durationMs.set(0)
        sharedDuckGain = 1f

        // stopPlayback already incremented the counter, so this start owns a number no older
        // thread holds.
        val mySession = session.incrementAndGet()
        firstProcessLogPending = true
        lastHealthMs = SystemClock.elapsedRealtime()
        // Baselines for maybeLogHealth so the first health line's call delta covers only this
        // playback.
        lastHealthCalls = registeredProcessor?.totalCalls ?: 0L

        // Set before registration and before the thread starts, so process() begins draining the
        // ring as soon as samples arrive.
        isPlaying.set(true)

        val capturePostOk = ensureCaptureProcessor(engine, mySession)

        // Build the monitoring track. This plays in BOTH modes — the host
        // hears the music regardless of whether the mic is silenced.
        refreshMonitorGain()
        // The track is started empty; writes from the decode thread fill it. appliedMonitorVolume
        // matches the volume buildMonitorTrack set.
        val mt = buildMonitorTrack()
        mt.play()
        monitorTrack = mt
        appliedMonitorVolume = monitorGain

        Log.d(TAG, "spawning decode thread for $filePath (session=$mySession)")
        // Non-daemon decode thread; it ends on end of track, on stop (session change), or on
        // error.
        val myThread = thread(name = "MusicMixer-Decode", isDaemon = false) {
            try {
                // Waiting here rather than in startPlayback keeps the channel call short; after
                // the timeout the old thread is left running, and its writes are blocked by its
                // stale session.
                if (previousThread != null && previousThread.isAlive) {
                    try {
                        previousThread.join(PREVIOUS_THREAD_JOIN_MS)
                    } catch (_: InterruptedException) {
                    }
                    if (previousThread.isAlive) {
                        Log.w(
                            TAG,
                            "previous decode thread still alive after ${PREVIOUS_THREAD_JOIN_MS}ms; its ring writes are session-gated"
                        )
                    }
                }
                // Skips decoding if a stop or another start arrived while the old thread was being
                // joined.
                if (isActive(mySession)) {
                    requestRingReset()
                    runDecodeLoop(filePath, mySession, mt)
                }
                Log.d(TAG, "decode thread exited normally (session=$mySession); ring fill=${ringFill()}")
            } catch (t: Throwable) {
                // Catch Throwable so errors like OutOfMemoryError are logged
                // instead of silently ending the thread.
                Log.e(TAG, "decode loop crashed", t)
            } finally {
                // Always report end-of-track, also after a crashed decode.
                if (isCurrent(mySession)) {
                    // reportFinished checks isActive, so it must run before isPlaying is cleared.
                    // A superseded thread skips both, leaving the newer session's state untouched.
                    reportFinished(mySession)
                    isPlaying.set(false)
                }
            }
        }
        playbackThread = myThread
        return capturePostOk
    }

    /**
     * Marks the track as finished by setting position equal to duration, both at least 1 ms, so a
     * file with no duration metadata (0) still ends at 1/1.
     */
    private fun reportFinished(mySession: Int) {
        if (!isActive(mySession)) return
        val total = durationMs.get().coerceAtLeast(1)
        durationMs.set(total)
        positionMs.set(total)
    }

    /**
     * Invalidates the session first so the decode thread, monitor writes and ring writes stop at
     * their next check. It then joins the thread, optionally removes the processor, and stops and
     * releases the monitor track. It returns the thread if it is still alive.
     */
    private fun stopPlayback(releaseProcessor: Boolean): Thread? {
        val oldSession = session.getAndIncrement()
        isPlaying.set(false)

        val t = playbackThread
        playbackThread = null
        if (t != null) {
            try {
                t.join(STOP_JOIN_MS)
            } catch (_: InterruptedException) {
            }
        }
        val stillRunning: Thread? = t?.takeIf { it.isAlive }
        if (stillRunning != null) {
            Log.w(TAG, "decode thread did not exit within ${STOP_JOIN_MS}ms")
        }

        // oldSession is passed only for the removal log line.
        if (releaseProcessor) removeCaptureProcessor(oldSession)

        val mt = monitorTrack
        monitorTrack = null
        try { mt?.stop() } catch (_: Throwable) {}
        try { mt?.release() } catch (_: Throwable) {}

        return stillRunning
    }

    /**
     * Finds the WebRTC plugin through the engine, falling back to its shared singleton, then adds
     * a MusicCaptureProcessor to the controller's capture post-processing adapter. When lookup
     * fails it returns true only if a processor from an earlier start is still registered, even on
     * an adapter that may be stale.
     */
    private fun ensureCaptureProcessor(engine: FlutterEngine, mySession: Int): Boolean {
        val pluginFromEngine: FlutterWebRTCPlugin? = try {
            engine.plugins.get(FlutterWebRTCPlugin::class.java) as? FlutterWebRTCPlugin
        } catch (t: Throwable) {
            Log.w(TAG, "engine.plugins.get(FlutterWebRTCPlugin) threw: $t")
            null
        }
        val plugin: FlutterWebRTCPlugin? = pluginFromEngine ?: FlutterWebRTCPlugin.sharedSingleton

        val sourceInfo =
            "pluginFromEngine=${pluginFromEngine != null} " +
                "sharedSingletonFallback=${pluginFromEngine == null && FlutterWebRTCPlugin.sharedSingleton != null} " +
                "plugin=${hex(plugin)}"

        if (plugin == null) {
            Log.w(
                TAG,
                "register s=$mySession FAILED reason=no-plugin $sourceInfo — music will not be broadcast"
            )
            return registeredProcessor != null
        }

        val controller: AudioProcessingController? = try {
            plugin.audioProcessingController
        } catch (t: Throwable) {
            Log.w(TAG, "audioProcessingController threw: $t")
            null
        }

        if (controller == null) {
            Log.w(
                TAG,
                "register s=$mySession FAILED reason=no-controller $sourceInfo — WebRTC.initialize may not have finished"
            )
            return registeredProcessor != null
        }

        // The adapter identity decides between reusing the current processor and re-registering.
        val adapter = controller.capturePostProcessing

        val existing = registeredProcessor
        // Reference comparison: the same adapter instance means the existing processor is still in
        // the chain and is kept with its counters.
        if (existing != null && registeredAdapter === adapter) {
            Log.i(
                TAG,
                "register s=$mySession action=reused $sourceInfo " +
                    "controller=${hex(controller)} adapter=${hex(adapter)} processor=${hex(existing)}"
            )
            return true
        }

        val action = if (existing != null) "moved" else "added"
        // The old processor is removed before a new one is added, so at most one is registered at
        // a time; the log records this as "moved".
        if (existing != null) removeCaptureProcessor(mySession)

        // A fresh processor starts with duckGain 1.0, the INTERNAL_SAMPLE_RATE default and zeroed
        // counters until initialize() is called.
        val p = MusicCaptureProcessor()
        adapter.addProcessor(p)
        registeredProcessor = p
        registeredAdapter = adapter
        gateRegistered = true

        // Runs only after a new registration, not when an existing processor is reused.
        DeviceAudioBus.moveToEnd()

        Log.i(
            TAG,
            "register s=$mySession action=$action $sourceInfo " +
                "controller=${hex(controller)} adapter=${hex(adapter)} " +
                "processor=${hex(p)}"
        )
        return true
    }

    /**
     * No-op when nothing is registered. A failing removeProcessor is logged, and the local
     * references and flags are cleared anyway.
     */
    private fun removeCaptureProcessor(mySession: Int) {
        val p = registeredProcessor ?: return
        try {
            registeredAdapter?.removeProcessor(p)
        } catch (t: Throwable) {
            Log.w(TAG, "removeProcessor: $t")
        }
        registeredProcessor = null
        registeredAdapter = null
        keptForGate = false
        gateRegistered = false
        Log.i(
            TAG,
            "processor removed s=$mySession processor=${hex(p)} " +
                "calls=${p.totalCalls} injectedFrames=${p.totalInjectedFrames}"
        )
    }

    /**
     * Runs on the decode thread at most once per HEALTH_INTERVAL_MS. It flags a stall when a
     * processor exists and playback is unpaused but totalCalls did not advance since the last
     * line, meaning WebRTC is not calling process().
     */
    private fun maybeLogHealth(mySession: Int) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastHealthMs < HEALTH_INTERVAL_MS) return
        lastHealthMs = now

        val p = registeredProcessor
        val calls = p?.totalCalls ?: 0L
        val callsDelta = calls - lastHealthCalls
        lastHealthCalls = calls

        val stallNote =
            if (p != null && callsDelta == 0L && !isPaused.get()) " STALLED(no process() calls)" else ""

        Log.i(
            TAG,
            "health s=$mySession pos=${positionMs.get()}/${durationMs.get()}ms " +
                "ring=${ringFill()}/$ringCapacity " +
                "processor=${hex(p)} procCalls=$calls procCallsDelta=$callsDelta " +
                "injectedFrames=${p?.totalInjectedFrames ?: 0L} " +
                "paused=${isPaused.get()} silenced=${micSilencedForMix.get()} " +
                "monitorGain=$monitorGain$stallNote"
        )
    }

    // ---------- Monitor (host-hears-the-mix) ----------

    /**
     * Build an AudioTrack used solely for LOCAL monitoring. It plays in both
     * the silenced and unsilenced case.
     */
    private fun buildMonitorTrack(): AudioTrack {
        // Minimum size for 48 kHz mono 16-bit output on this device.
        val minBuf = AudioTrack.getMinBufferSize(
            INTERNAL_SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // Four times the minimum, but at least 48000·2/5 = 19200 bytes, which is 9600 samples or
        // 200 ms of mono 16-bit audio.
        val bufferBytes = (minBuf * 4).coerceAtLeast(INTERNAL_SAMPLE_RATE * 2 / 5)

        // Builder with media/music attributes on API 26 and up; the deprecated STREAM_MUSIC
        // constructor below that.
        val t: AudioTrack =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(INTERNAL_SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build()
                    )
                    .setBufferSizeInBytes(bufferBytes)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
            } else {
                @Suppress("DEPRECATION")
                AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    INTERNAL_SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferBytes,
                    AudioTrack.MODE_STREAM,
                )
            }
        // Starts at the routing gain; applyMonitorVolume later folds in music volume and ducking.
        try { t.setVolume(monitorGain) } catch (_: Throwable) {}
        return t
    }

    // ---------- Decode loop ----------

    private fun runDecodeLoop(
        filePath: String,
        mySession: Int,
        monitor: AudioTrack?,
    ) {
        // Opens the file, decodes the first audio track with MediaCodec, and for each PCM output
        // buffer downmixes, resamples, enqueues to the ring and writes to the monitor. Seeks,
        // pause and end of stream are handled inside one loop. Codec and extractor are always
        // released through the nested finally blocks.
        Log.d(TAG, "runDecodeLoop entered, filePath=$filePath exists=${File(filePath).exists()}")
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(filePath)
            Log.d(TAG, "MediaExtractor setDataSource OK; tracks=${extractor.trackCount}")
            var format: MediaFormat? = null
            var trackIdx = -1
            // Only the first track whose MIME starts with "audio/" is used; if none is found the
            // method returns and the thread's finally reports the track finished.
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    format = f
                    trackIdx = i
                    break
                }
            }
            if (format == null || trackIdx < 0) {
                Log.e(TAG, "no audio track in $filePath")
                return
            }
            extractor.selectTrack(trackIdx)

            // Until the decoder reports its real output format, the stream is assumed to be 16-bit
            // at the container's rate and channel count.
            var srcFormat = MixerPcm.Format(
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // Duration is 0 when the container gives none; seeks are then unclamped and position
            // unbounded.
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION))
                format.getLong(MediaFormat.KEY_DURATION) else 0L
            if (isCurrent(mySession)) {
                durationMs.set((durationUs / 1000).toInt())
            }
            // The chosen track was picked only when its MIME string was non-null.
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            Log.d(TAG, "decoder mime=$mime srcRate=${srcFormat.sampleRate} srcCh=${srcFormat.channels} duration=${durationMs.get()}ms")
            val decoder = MediaCodec.createDecoderByType(mime)
            val info = MediaCodec.BufferInfo()
            val resampler = MixerPcm.Resampler()
            // Input EOS stops feeding the codec; output EOS switches the loop to draining the
            // ring.
            var sawInputEos = false
            var sawOutputEos = false
            try {
                decoder.configure(format, null, null, 0)
                decoder.start()
                Log.d(TAG, "decoder started")
                while (isActive(mySession)) {
                    // After output EOS, wait for the ring to drain; only a
                    // pending seek keeps the loop going.
                    if (sawOutputEos && !drainRing(mySession)) break

                    maybeLogHealth(mySession)

                    // Polls every 50 ms while paused; the decoder keeps its state and the ring
                    // keeps its queued samples.
                    while (isPaused.get() && isActive(mySession)) {
                        try {
                            Thread.sleep(50)
                        } catch (_: InterruptedException) {
                        }
                    }
                    if (!isActive(mySession)) break

                    val seekTo = seekPendingMs.getAndSet(-1)
                    if (seekTo >= 0) {
                        var target = seekTo
                        val durMs = durationMs.get().coerceAtLeast(0)
                        // A target past the end is pulled back to the duration when it is known.
                        if (durMs > 0) target = target.coerceIn(0, durMs)
                        try {
                            // Flush drops buffers queued before the seek; the extractor lands on
                            // the closest sync sample, while positionMs reports the requested
                            // target.
                            decoder.flush()
                            extractor.seekTo(
                                target * 1000L,
                                MediaExtractor.SEEK_TO_CLOSEST_SYNC,
                            )
                            // Clearing both EOS flags lets a seek after the end of the file resume
                            // decoding.
                            sawInputEos = false
                            sawOutputEos = false
                            // Resampler and ring are reset so pre-seek audio and filter state do
                            // not play after the jump.
                            resampler.reset()
                            requestRingReset()
                            positionMs.set(target)
                            Log.d(TAG, "seek applied ${target}ms")
                        } catch (t: Throwable) {
                            Log.e(TAG, "seek failed", t)
                        }
                    }
                    // Reached only when EOS was seen and the seek did not clear it; the loop goes
                    // back to the drain at the top.
                    if (sawOutputEos) continue

                    if (!sawInputEos) {
                        // Waits up to 10 ms (10_000 µs) for a free input buffer; a timeout just
                        // skips feeding this pass.
                        val inIdx = decoder.dequeueInputBuffer(10_000)
                        if (inIdx >= 0) {
                            val buf = decoder.getInputBuffer(inIdx)!!
                            val size = extractor.readSampleData(buf, 0)
                            // A negative size means the extractor has no more samples, so an empty
                            // end-of-stream buffer is queued.
                            if (size < 0) {
                                decoder.queueInputBuffer(
                                    inIdx, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                )
                                sawInputEos = true
                            } else {
                                decoder.queueInputBuffer(
                                    inIdx, 0, size, extractor.sampleTime, 0,
                                )
                                extractor.advance()
                            }
                        }
                    }

                    // Also waits up to 10 ms; other negative codes such as try-again fall through
                    // without action.
                    val outIdx = decoder.dequeueOutputBuffer(info, 10_000)
                    when {
                        outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val changed = MixerPcm.Format.from(decoder.outputFormat, srcFormat)
                            Log.d(
                                TAG,
                                "decoder output format: rate=${changed.sampleRate} ch=${changed.channels} encoding=${changed.encoding}",
                            )
                            // An unsupported encoding ends playback for this file instead of
                            // mixing noise into the call.
                            if (!changed.isSupported) {
                                Log.e(TAG, "unsupported decoder PCM encoding ${changed.encoding}; stopping track")
                                break
                            }
                            // The resampler is reset only when the format really changed, so a
                            // repeated identical report keeps its state.
                            if (changed != srcFormat) resampler.reset()
                            srcFormat = changed
                        }
                        outIdx >= 0 -> {
                            // An EOS buffer can still carry data, so the flag is noted and the
                            // data below is still processed.
                            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                sawOutputEos = true
                            }
                            if (info.size > 0) {
                                val outBuf = decoder.getOutputBuffer(outIdx)
                                val mono = if (outBuf != null) {
                                    // Limits the buffer to the codec's valid region before
                                    // downmixing.
                                    outBuf.position(info.offset)
                                    outBuf.limit(info.offset + info.size)
                                    resampler.process(
                                        MixerPcm.downmix(outBuf, srcFormat),
                                        srcFormat.sampleRate,
                                    )
                                } else MixerPcm.EMPTY
                                // The buffer is returned to the codec before enqueueing, because
                                // the enqueue can block under back-pressure.
                                decoder.releaseOutputBuffer(outIdx, false)

                                // An empty result skips the ring, the monitor and the position
                                // update for this buffer.
                                if (mono.isEmpty()) continue
                                val fillBefore = ringFill()
                                // May block until process() frees space, or drop the rest of the
                                // chunk as described inside enqueueMonoSamples.
                                enqueueMonoSamples(mono, mySession)
                                // Per-buffer logging only during the first 1.5 s of position.
                                if (positionMs.get() < 1500) {
                                    val fillAfter = ringFill()
                                    Log.d(TAG, "decoded ${info.size}B → ${mono.size} mono48 samples; ring $fillBefore→$fillAfter")
                                }

                                applyMonitorVolume(monitor)
                                // The same samples go to the local track; its blocking write paces
                                // decoding when nothing drains the ring.
                                writeMonitor(monitor, mono, mySession)

                                val durMsNow = durationMs.get()
                                val posUs = info.presentationTimeUs
                                val posMs = (posUs / 1000).toInt()
                                // Held one millisecond below the duration so only reportFinished
                                // sets position equal to duration; with duration 180000 a
                                // timestamp of 180020 ms becomes 179999.
                                val clamped = if (durMsNow > 0) posMs.coerceAtMost(durMsNow - 1) else posMs
                                // Compared before positionMs is updated, so the output probe runs
                                // once per two-second block, for example when position moves from
                                // 3999 to 4000 ms (block 1 to 2).
                                if (clamped / 2000 != positionMs.get() / 2000) {
                                    refreshMonitorGain()
                                }
                                if (isCurrent(mySession)) positionMs.set(clamped)
                            } else {
                                decoder.releaseOutputBuffer(outIdx, false)
                            }
                        }
                    }
                }
            } finally {
                // Codec teardown errors are ignored so the extractor below is still released.
                try { decoder.stop() } catch (_: Throwable) {}
                try { decoder.release() } catch (_: Throwable) {}
            }
        } finally {
            extractor.release()
        }
    }

    /**
     * Waits after decoder EOS until process() has consumed the ring. It returns true at once when
     * a seek is pending. Movement of readIdx, or being paused, counts as progress. With no
     * progress for DRAIN_STALL_MS, or on interrupt, it returns false. A normal full drain also
     * returns false, so the loop ends.
     */
    private fun drainRing(mySession: Int): Boolean {
        Log.d(TAG, "decoder EOS; draining ring (fill=${ringFill()})")
        var drainReadIdx = readIdx
        var lastProgress = SystemClock.elapsedRealtime()
        while (isActive(mySession) && ringFill() > 0) {
            if (seekPendingMs.get() >= 0) return true
            val now = SystemClock.elapsedRealtime()
            val r = readIdx
            if (r != drainReadIdx || isPaused.get()) {
                lastProgress = now
                drainReadIdx = r
            } else if (now - lastProgress >= DRAIN_STALL_MS) {
                Log.w(
                    TAG,
                    "EOS drain gave up: ring not consumed for ${DRAIN_STALL_MS}ms (fill=${ringFill()})"
                )
                return false
            }
            maybeLogHealth(mySession)
            try {
                Thread.sleep(10)
            } catch (_: InterruptedException) {
                return false
            }
        }
        return seekPendingMs.get() >= 0 && isActive(mySession)
    }

    /**
     * Effective monitor volume is duck × music volume × routing gain; for example 0.55 × 0.5 ×
     * 0.32 = 0.088. It is applied only when it moves by more than 0.01, or when it drops to
     * exactly 0 so a small leftover volume is not left audible. A failed setVolume leaves
     * appliedMonitorVolume unchanged so it is retried.
     */
    private fun applyMonitorVolume(monitor: AudioTrack?) {
        monitor ?: return
        val v = (
            sharedDuckGain * (musicVolumeQ15.get() / Short.MAX_VALUE.toFloat()) * monitorGain
            ).coerceIn(0f, 1f)
        if (abs(v - appliedMonitorVolume) > 0.01f ||
            (v == 0f && appliedMonitorVolume != 0f)
        ) {
            try {
                monitor.setVolume(v)
                appliedMonitorVolume = v
            } catch (_: Throwable) {}
        }
    }

    /**
     * Loops because a streaming write can accept fewer samples than given. A negative result
     * abandons the chunk. Five zero-length writes in a row (about 20 ms of sleeping) also abandon
     * it. A session change stops the loop, and any exception ends the write silently.
     */
    private fun writeMonitor(monitor: AudioTrack?, samples: ShortArray, mySession: Int) {
        if (monitor == null) return
        var off = 0
        var zeroWrites = 0
        try {
            while (off < samples.size && isActive(mySession)) {
                val wrote = monitor.write(samples, off, samples.size - off)
                if (wrote < 0) return
                if (wrote == 0) {
                    if (++zeroWrites >= MONITOR_MAX_ZERO_WRITES) return
                    try { Thread.sleep(5) } catch (_: InterruptedException) { return }
                } else {
                    zeroWrites = 0
                    off += wrote
                }
            }
        } catch (_: Throwable) {}
    }

    /**
     * Appends samples one at a time after the previous track's or seek's reset request; writeIdx
     * is advanced only after the slot is written.
     */
    private fun enqueueMonoSamples(samples: ShortArray, mySession: Int) {
        for (s in samples) {
            val next = (writeIdx + 1) % ringCapacity
            // When the ring is full this waits for the process callback to consume. That
            // back-pressure paces decoding to the broadcast rate. With no processor registered, or
            // readIdx unmoved for DRAIN_STALL_MS while unpaused, the rest of the chunk is dropped
            // so the monitor still plays; its blocking write then paces decoding.
            var waitedMs = 0L
            // next == readIdx means the ring is full under the one-empty-slot rule.
            while (next == readIdx) {
                if (!isActive(mySession)) return
                // After one timeout at a given readIdx, later chunks return immediately instead of
                // waiting another DRAIN_STALL_MS each, until the consumer moves readIdx.
                if (registeredProcessor == null || readIdx == stalledReadIdx) return
                // The counter follows the 2 ms sleeps and restarts while paused, so a long pause
                // never counts as a stall.
                waitedMs = if (isPaused.get()) 0L else waitedMs + 2
                if (waitedMs >= DRAIN_STALL_MS) {
                    stalledReadIdx = readIdx
                    return
                }
                maybeLogHealth(mySession)
                try { Thread.sleep(2) } catch (_: InterruptedException) { return }
            }
            if (!isActive(mySession)) return
            // The sample is stored before the volatile writeIdx advances, so the reader never sees
            // a slot that is counted but not yet written.
            ring[writeIdx] = s
            writeIdx = next
        }
    }

    /**
     * Takes one snapshot of writeIdx and copies up to n samples. readIdx is published once at the
     * end. An empty ring returns 0 and leaves readIdx unchanged.
     */
    private fun dequeueMonoSamples(dst: ShortArray, dstOffset: Int, n: Int): Int {
        var copied = 0
        var r = readIdx
        val w = writeIdx
        while (copied < n && r != w) {
            dst[dstOffset + copied] = ring[r]
            r = (r + 1) % ringCapacity
            copied++
        }
        readIdx = r
        return copied
    }

    /**
     * Unlike stop, always removes the processor and clears the silence flag, then detaches the
     * channel handler so no further calls reach this instance.
     */
    fun dispose() {
        stopPlayback(true)
        micSilencedForMix.set(false)
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        currentEngineHolder = null
    }

    fun setEngine(engine: FlutterEngine) {
        currentEngineHolder = engine
    }

    // ---------- AudioProcessing hook ----------

    inner class MusicCaptureProcessor :
        AudioProcessingAdapter.ExternalAudioFrameProcessing {

        /**
         * Incremented on the audio callback thread; other threads read them only for logs.
         */
        @Volatile var totalCalls = 0L; private set
        @Volatile var totalInjectedFrames = 0L; private set

        /**
         * Reused on every call to hold the music samples for one callback, up to 4096.
         */
        private val scratch = ShortArray(MAX_SAMPLES_PER_CALLBACK)
        /**
         * Set by WebRTC's initialize/reset; used only when the callback's frame count does not
         * imply a rate.
         */
        @Volatile private var sampleRate: Int = INTERNAL_SAMPLE_RATE
        @Volatile private var channels: Int = 1
        /**
         * Smoothed duck level that carries over between callbacks; it is only touched on this
         * thread and is published through sharedDuckGain.
         */
        private var duckGain: Double = 1.0

        /**
         * Per-window counters, cleared by maybeLogSummary each time it logs.
         */
        private var winStartNs = 0L
        private var winCalls = 0
        private var winInjected = 0
        private var winNotPlaying = 0
        private var winPaused = 0
        private var winRingEmpty = 0
        private var winBadFrames = 0
        private var winInjectedFrames = 0L
        private var winMicSumSq = 0.0
        private var winMixedSumSq = 0.0

        override fun initialize(sampleRateHz: Int, numChannels: Int) {
            sampleRate = sampleRateHz
            channels = numChannels
            Log.d(TAG, "processor initialize: rate=$sampleRateHz ch=$numChannels")
        }

        override fun reset(newRate: Int) {
            sampleRate = newRate
            Log.d(TAG, "processor reset: rate=$newRate")
        }

        /**
         * Reads floats by absolute index, so the buffer position is not moved. Samples are on the
         * 16-bit scale, so the result compares directly with the ducking thresholds.
         */
        private fun computeSumSq(fb: ByteBuffer, n: Int): Double {
            var e = 0.0
            var i = 0
            while (i < n) {
                val s = fb.getFloat(i * 4).toDouble()
                e += s * s
                i++
            }
            return e
        }

        /**
         * The first call only opens the window. RMS values are averaged over injected frames, and
         * the denominator is at least 1 for windows with no injection.
         */
        private fun maybeLogSummary(nowNs: Long) {
            if (winStartNs == 0L) { winStartNs = nowNs; return }
            if (nowNs - winStartNs < SUMMARY_INTERVAL_NS) return
            val denom = winInjectedFrames.coerceAtLeast(1L).toDouble()
            val micRms = sqrt(winMicSumSq / denom).toInt()
            val mixedRms = sqrt(winMixedSumSq / denom).toInt()
            Log.i(
                TAG,
                "process summary s=${session.get()} calls=$winCalls injected=$winInjected " +
                    "notPlaying=$winNotPlaying paused=$winPaused ringEmpty=$winRingEmpty " +
                    "badFrames=$winBadFrames injectedFrames=$winInjectedFrames " +
                    "micRms=$micRms mixedRms=$mixedRms duckPct=${(duckGain * 100).toInt()} " +
                    "silenced=${micSilencedForMix.get()} ring=${ringFill()} total=$totalCalls"
            )
            winStartNs = nowNs
            winCalls = 0
            winInjected = 0
            winNotPlaying = 0
            winPaused = 0
            winRingEmpty = 0
            winBadFrames = 0
            winInjectedFrames = 0
            winMicSumSq = 0.0
            winMixedSumSq = 0.0
        }

        /**
         * Runs on WebRTC's audio thread for each capture chunk of float samples on the 16-bit
         * scale. It optionally mutes the mic. If playing and unpaused, it pulls matching music
         * from the ring, updates the duck gain from mic loudness, and writes back a soft-limited
         * mix in place.
         */
        override fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
            val nowNs = System.nanoTime()
            totalCalls++
            winCalls++
            val fb = buffer.order(ByteOrder.LITTLE_ENDIAN)
            // Bounding frames by the buffer capacity keeps every absolute getFloat/putFloat index
            // inside the buffer.
            val capacityFloats = fb.capacity() / 4
            val frames = minOf(numFrames, capacityFloats)
            // Treats each call as 1/100 s: 480 frames gives 48000 Hz and 160 gives 16000. Counts
            // outside 70–500 frames (for example 512 gives 51200) fall back to the initialized
            // rate.
            val derivedRate =
                if (numFrames * 100 >= 7000 && numFrames * 100 < 50001) numFrames * 100
                else sampleRate

            if (firstProcessLogPending) {
                firstProcessLogPending = false
                Log.i(
                    TAG,
                    "process first s=${session.get()} direct=${buffer.isDirect} " +
                        "bands=$numBands frames=$numFrames cap=${fb.capacity()} " +
                        "bytesPerFrame=${fb.capacity() / maxOf(numFrames, 1)} " +
                        "derivedRate=$derivedRate initRate=$sampleRate initCh=$channels " +
                        "playing=${isPlaying.get()} paused=${isPaused.get()} silenced=${micSilencedForMix.get()} " +
                        "ring=${ringFill()}"
                )
            }

            // An empty or zero-capacity buffer is counted and left untouched.
            if (frames <= 0) {
                winBadFrames++
                maybeLogSummary(nowNs)
                return
            }

            // Muting runs before the isPlaying check, so a processor kept by stop(keepVoiceGate)
            // still silences the mic with no music playing.
            val silenced = micSilencedForMix.get()
            if (silenced) {
                val zeroBytes = frames * 4
                var i = 0
                while (i < zeroBytes) {
                    fb.putFloat(i, 0f)
                    i += 4
                }
            }

            if (!isPlaying.get()) {
                winNotPlaying++
                maybeLogSummary(nowNs)
                return
            }

            // A pending ring reset is applied here on the consumer thread, and only while playing.
            consumeRingReset()

            // While paused the mic passes through unchanged (or zeroed) and the ring is not read,
            // so queued music resumes where it stopped.
            if (isPaused.get()) {
                winPaused++
                maybeLogSummary(nowNs)
                return
            }

            // Music samples needed for this chunk; 160 frames at 16000 Hz need 160·48000/16000 =
            // 480 samples.
            val musicFrames =
                if (derivedRate == INTERNAL_SAMPLE_RATE) frames
                else (frames.toLong() * INTERNAL_SAMPLE_RATE / derivedRate).toInt()

            // Capped at the 4096-sample scratch size.
            val needed = musicFrames.coerceAtMost(scratch.size)
            if (needed <= 0) {
                winBadFrames++
                maybeLogSummary(nowNs)
                return
            }
            // Can return fewer than needed when the ring is nearly empty. The clamp at 945 then
            // repeats the last sample; with 480 needed and 100 received, every later frame uses
            // sample 99.
            val got = dequeueMonoSamples(scratch, 0, needed)
            if (got <= 0) {
                winRingEmpty++
                maybeLogSummary(nowNs)
                return
            }

            // The sum of squares is zero while silenced, which keeps the ducking target at 1.0.
            val micSumSq = if (silenced) 0.0 else computeSumSq(fb, frames)
            // Mic RMS below 3000 means no ducking, above 9000 gives 0.55, and between them it is
            // linear; RMS 6000 gives 1 − 0.45·0.5 = 0.775.
            val micRmsAvg = sqrt(micSumSq / frames)
            val target = when {
                micRmsAvg > 9000.0 -> 0.55
                micRmsAvg < 3000.0 -> 1.0
                else -> 1.0 - (0.45 * ((micRmsAvg - 3000.0) / 6000.0))
            }
            // Fast attack and slow release per call: from 1.0 toward 0.55 one call gives 0.865,
            // while from 0.55 back toward 1.0 one call gives only 0.5545.
            val speed = if (target < duckGain) 0.30 else 0.01
            duckGain = duckGain * (1.0 - speed) + target * speed
            sharedDuckGain = duckGain.toFloat()
            // Q15 volume times duck, clamped and turned into a 0–1 factor; full volume with duck
            // 0.775 gives 25394/32767 ≈ 0.775.
            val vol = ((musicVolumeQ15.get() * duckGain).toInt()
                .coerceIn(0, Short.MAX_VALUE.toInt())) / Short.MAX_VALUE.toFloat()

            var mixedSq = 0.0
            var i = 0
            while (i < frames) {
                // Nearest-lower sample mapping with no interpolation; at 16 kHz frame i takes
                // music sample 3·i.
                val musicOff =
                    if (derivedRate == INTERNAL_SAMPLE_RATE) i
                    else (i.toLong() * INTERNAL_SAMPLE_RATE / derivedRate).toInt()
                val musicPos = musicOff.coerceIn(0, got - 1)
                val musicSample = scratch[musicPos] * vol * MIX_HEADROOM

                val pos = i * 4
                val micSample = fb.getFloat(pos) * MIC_HEADROOM
                var sum = micSample + musicSample
                // Smooth tanh shoulder above SOFT_KNEE; the hard clamp below
                // keeps the result in 16-bit range.
                val absSum = abs(sum)
                // Above the knee the excess is squashed with tanh into the 6554 units left below
                // full scale. A sum of 30000 becomes about 29629; the two-full-scale case of 56359
                // becomes about 32767.
                if (absSum > SOFT_KNEE) {
                    val headroom = 32768f - SOFT_KNEE
                    val over = absSum - SOFT_KNEE
                    val compressed =
                        SOFT_KNEE + headroom * tanh(over / headroom)
                    sum = if (sum < 0f) -compressed else compressed
                }
                // Final clamp to the 16-bit range, since the tanh output can round up to the
                // limit.
                if (sum > 32767f) sum = 32767f
                if (sum < -32768f) sum = -32768f
                fb.putFloat(pos, sum)
                mixedSq += sum.toDouble() * sum
                i++
            }
            // Counts only calls that actually mixed music, so these totals show how much music
            // reached the call.
            totalInjectedFrames += frames
            winInjected++
            winInjectedFrames += frames
            winMicSumSq += micSumSq
            winMixedSumSq += mixedSq
            maybeLogSummary(nowNs)
        }
    }
}
