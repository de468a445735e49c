package com.cyrafen.app

import android.media.AudioFormat
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Turns decoder PCM into the mixer's 48 kHz mono 16-bit samples: [downmix] to mono at the
 * source rate, then [Resampler] to 48 kHz.
 */
object MixerPcm {
    private const val TARGET_RATE = 48000

    val EMPTY = ShortArray(0)

    data class Format(val sampleRate: Int, val channels: Int, val encoding: Int) {
        /** The encodings that [downmix] reads. */
        val isSupported: Boolean
            get() = sampleRate > 0 && channels >= 1 &&
                (encoding == AudioFormat.ENCODING_PCM_16BIT || encoding == AudioFormat.ENCODING_PCM_FLOAT)

        companion object {
            /**
             * The decoder's output format; rate and channels missing from it keep [fallback]'s,
             * and a missing encoding means 16-bit, as MediaFormat documents.
             */
            fun from(mediaFormat: MediaFormat, fallback: Format): Format {
                fun int(key: String, default: Int) =
                    if (mediaFormat.containsKey(key)) mediaFormat.getInteger(key) else default
                return Format(
                    int(MediaFormat.KEY_SAMPLE_RATE, fallback.sampleRate),
                    int(MediaFormat.KEY_CHANNEL_COUNT, fallback.channels),
                    int(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT),
                )
            }
        }
    }

    /**
     * Averages the interleaved little-endian samples between the buffer's position and limit
     * into one channel at the source rate; float samples are scaled to the 16-bit range and
     * clamped. The buffer's position is left as it was.
     */
    fun downmix(buffer: ByteBuffer, format: Format): ShortArray {
        val src = buffer.slice().order(ByteOrder.LITTLE_ENDIAN)
        val isFloat = format.encoding == AudioFormat.ENCODING_PCM_FLOAT
        val bytesPerSample = if (isFloat) 4 else 2
        val frames = src.remaining() / (bytesPerSample * format.channels)
        val out = ShortArray(frames)
        var at = 0
        for (f in 0 until frames) {
            var sum = 0.0
            for (c in 0 until format.channels) {
                sum += if (isFloat) src.getFloat(at) * 32767.0 else src.getShort(at).toDouble()
                at += bytesPerSample
            }
            out[f] = (sum / format.channels).coerceIn(-32768.0, 32767.0).toInt().toShort()
        }
        return out
    }

    /**
     * Linear interpolation to 48 kHz. The position of the next output sample is kept in
     * 1/48000ths of a source sample, and the last source sample is kept for interpolating
     * across buffers, so a stream cut into buffers gives the same output as in one piece.
     */
    class Resampler {
        // Relative to the next buffer's first sample; -1 stands for [last].
        private var position = 0L
        private var last: Short = 0

        fun process(mono: ShortArray, srcRate: Int): ShortArray {
            if (srcRate == TARGET_RATE || mono.isEmpty()) return mono
            val n = mono.size
            val out = ShortArray(((n.toLong() * TARGET_RATE) / srcRate + 2).toInt())
            var count = 0
            while (position <= (n - 1).toLong() * TARGET_RATE) {
                val i = Math.floorDiv(position, TARGET_RATE.toLong()).toInt()
                val frac = Math.floorMod(position, TARGET_RATE.toLong()).toInt()
                val a = if (i < 0) last.toInt() else mono[i].toInt()
                out[count++] = if (frac == 0) a.toShort()
                else ((a * (TARGET_RATE - frac) + mono[i + 1] * frac) / TARGET_RATE).toShort()
                position += srcRate
            }
            position -= n.toLong() * TARGET_RATE
            last = mono[n - 1]
            return out.copyOf(count)
        }

        /** Forgets the carried position and sample, after a seek or a format change. */
        fun reset() {
            position = 0L
            last = 0
        }
    }
}
