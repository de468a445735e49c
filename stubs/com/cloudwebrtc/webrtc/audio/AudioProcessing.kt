// Stand-in for flutter_webrtc's audio processing hooks, which no registry serves: the adapter
// hands each call of WebRTC's capture thread on to every added processor, in the order added.
package com.cloudwebrtc.webrtc.audio

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

class AudioProcessingController {
    @JvmField val capturePostProcessing = AudioProcessingAdapter()
}

class AudioProcessingAdapter {
    interface ExternalAudioFrameProcessing {
        fun initialize(sampleRateHz: Int, numChannels: Int)
        fun reset(newRate: Int)
        fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer)
    }

    // Added and removed on other threads than the capture thread's process().
    private val processors = CopyOnWriteArrayList<ExternalAudioFrameProcessing>()

    fun addProcessor(processor: ExternalAudioFrameProcessing) { processors.add(processor) }

    fun removeProcessor(processor: ExternalAudioFrameProcessing) { processors.remove(processor) }

    fun initialize(sampleRateHz: Int, numChannels: Int) = processors.forEach { it.initialize(sampleRateHz, numChannels) }

    fun reset(newRate: Int) = processors.forEach { it.reset(newRate) }

    fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer) =
        processors.forEach { it.process(numBands, numFrames, buffer) }
}
