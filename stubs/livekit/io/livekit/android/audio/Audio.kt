// Stand-in for the LiveKit Android SDK's audio types: only what Transmissao calls.
package io.livekit.android.audio

import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import java.nio.ByteBuffer

interface AudioHandler

/** Leaves the device's audio as it is. */
class NoAudioHandler : AudioHandler

/** Fills a microphone buffer before it is sent; returns the capture time it used. */
interface AudioBufferCallback {
    fun onBuffer(buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long): Long
}

/**
 * The device's sound, taken from a screen capture. The host plays no sound, so nothing is mixed
 * into the buffer.
 */
class ScreenAudioCapturer private constructor() : AudioBufferCallback {
    internal var released = false
        private set

    override fun onBuffer(buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long): Long {
        check(!released) { "capturer released" }
        return captureTimeNs
    }

    fun releaseAudioResources() { released = true }

    companion object {
        /** Only a screen capture carries the device's sound. */
        fun createFromScreenShareTrack(track: Track?): ScreenAudioCapturer? =
            (track as? LocalVideoTrack)?.takeIf { it.options.isScreencast }?.let { ScreenAudioCapturer() }
    }
}
