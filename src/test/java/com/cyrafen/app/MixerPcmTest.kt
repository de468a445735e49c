/*
 * Checks the mixer's PCM conversion with hand-built buffers. downmix averages channels and scales
 * and clamps float samples, and it reads only between the buffer's position and limit. Format.from
 * takes the rate from the decoder, falls back for the channel count and defaults the encoding to
 * 16-bit. isSupported rejects unknown encodings and zero channels. The Resampler gives identical
 * output whether a stream arrives whole or in uneven chunks, and passes 48 kHz through untouched.
 */
package com.cyrafen.app

import android.media.AudioFormat
import android.media.MediaFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class MixerPcmTest {
    private fun bytes(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    @Test
    fun downmixAveragesChannelsAndScalesFloat() {
        val stereo = bytes(12).putShort(1000).putShort(3000).putShort(-2000).putShort(-4000)
            .putShort(7).putShort(9)
        // Only position..limit is read: the last frame lies past the limit.
        stereo.position(0).limit(8)
        // Frames average to (1000+3000)/2 = 2000 and (−2000−4000)/2 = −3000.
        assertArrayEquals(
            shortArrayOf(2000, -3000),
            MixerPcm.downmix(stereo, MixerPcm.Format(44100, 2, AudioFormat.ENCODING_PCM_16BIT)),
        )
        val float = bytes(12).putFloat(0.5f).putFloat(2f).putFloat(-3f).flip()
        // 0.5 × 32767 = 16383.5 truncates to 16383; 2 and −3 scale beyond range and clamp to 32767
        // and −32768.
        assertArrayEquals(
            shortArrayOf(16383, 32767, -32768),
            MixerPcm.downmix(float, MixerPcm.Format(48000, 1, AudioFormat.ENCODING_PCM_FLOAT)),
        )
    }

    @Test
    fun formatFromDecoderFallsBackAndNamesSupportedEncodings() {
        val fallback = MixerPcm.Format(44100, 2, AudioFormat.ENCODING_PCM_FLOAT)
        val rateOnly = MediaFormat().apply { setInteger(MediaFormat.KEY_SAMPLE_RATE, 22050) }
        // The rate comes from the MediaFormat and the channels from the fallback; the encoding
        // becomes 16-bit, not the fallback's float.
        assertEquals(MixerPcm.Format(22050, 2, AudioFormat.ENCODING_PCM_16BIT), MixerPcm.Format.from(rateOnly, fallback))
        assertTrue(fallback.isSupported)
        assertFalse(MixerPcm.Format(44100, 2, AudioFormat.ENCODING_PCM_8BIT).isSupported)
        assertFalse(MixerPcm.Format(44100, 0, AudioFormat.ENCODING_PCM_16BIT).isSupported)
    }

    @Test
    fun resamplerGivesTheSameStreamInAnyChunksAndForgetsOnReset() {
        // A sawtooth-like pattern, so an interpolation error at any chunk boundary would show.
        val input = ShortArray(44100) { (it * 37 % 20000 - 10000).toShort() }
        val resampler = MixerPcm.Resampler()
        val whole = resampler.process(input, 44100)
        // 44100 samples at 44.1 kHz give 47999 outputs, positions 0 to 44099 × 48000 in steps of
        // 44100, within 1 of 48000.
        assertEquals(48000.0, whole.size.toDouble(), 1.0)

        // Without the reset, the position and last sample carried from the first run would shift
        // the chunked output.
        resampler.reset()
        // Uneven chunks, one of a single sample, test the carried position and sample across
        // boundaries.
        val chunked = listOf(0 until 1, 1 until 441, 441 until 1000, 1000 until 44100)
            .map { resampler.process(input.sliceArray(it), 44100) }
            .reduce { a, b -> a + b }
        assertArrayEquals(whole, chunked)

        // At 48 kHz samples pass unchanged.
        assertArrayEquals(input, MixerPcm.Resampler().process(input, 48000))
    }
}
