// Stand-in for the LiveKit Android SDK's tracks: only what Transmissao calls. Stats report what
// was set up for the track, as no encoder runs in the host.
package io.livekit.android.room.track

import io.livekit.android.audio.AudioBufferCallback
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport

abstract class Track(val name: String) {
    enum class Source { SCREEN_SHARE, SCREEN_SHARE_AUDIO }

    open fun getRTCStats(): RTCStatsReport? = null
}

class TrackPublication(val track: Track?, val source: Track.Source)

class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

class CustomVideoPreset(val capture: VideoCaptureParameter, val encoding: VideoEncoding)

/** [position] is a camera's; a screen has none. */
class LocalVideoTrackOptions(val isScreencast: Boolean, val position: Any?, val captureParams: VideoCaptureParameter)

class LocalAudioTrackOptions(
    val noiseSuppression: Boolean,
    val echoCancellation: Boolean,
    val autoGainControl: Boolean,
    val highPassFilter: Boolean,
    val typingNoiseDetection: Boolean,
)

class LocalVideoTrack(name: String, val options: LocalVideoTrackOptions, val publish: VideoTrackPublishDefaults?) : Track(name) {
    /** The capture (media-source) and each sent layer (outbound-rtp): the full one, then the simulcast ones. */
    override fun getRTCStats(): RTCStatsReport {
        val c = options.captureParams
        val stats = linkedMapOf("ms" to RTCStats("media-source", "ms", mapOf("width" to c.width, "height" to c.height, "framesPerSecond" to c.maxFps)))
        val cheia = CustomVideoPreset(c, publish?.videoEncoding ?: VideoEncoding(0, c.maxFps))
        val camadas = listOf("f" to cheia) + publish?.screenShareSimulcastLayers.orEmpty().zip(listOf("q", "h")) { l, rid -> rid to l }
        for ((rid, l) in camadas) {
            stats["out-$rid"] = RTCStats("outbound-rtp", "out-$rid", mapOf(
                "rid" to rid, "frameWidth" to l.capture.width, "frameHeight" to l.capture.height,
                "framesPerSecond" to minOf(l.capture.maxFps, l.encoding.maxFps), "targetBitrate" to l.encoding.maxBitrate))
        }
        return RTCStatsReport(stats)
    }
}

class LocalAudioTrack(name: String, val options: LocalAudioTrackOptions) : Track(name) {
    internal var audioBufferCallback: AudioBufferCallback? = null
        private set
    internal var disposed = false
        private set

    fun setAudioBufferCallback(callback: AudioBufferCallback?) { audioBufferCallback = callback }

    fun dispose() { disposed = true; audioBufferCallback = null }
}
