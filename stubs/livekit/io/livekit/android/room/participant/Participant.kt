// Stand-in for the LiveKit Android SDK's local participant: only the members that Transmissao
// calls. Published tracks are kept by source; the screen capture posts its notification.
package io.livekit.android.room.participant

import android.app.NotificationManager
import io.livekit.android.room.Room
import io.livekit.android.room.track.CustomVideoPreset
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlinx.coroutines.yield
import livekit.org.webrtc.RtpParameters

class VideoTrackPublishDefaults(
    val videoEncoding: VideoEncoding?,
    val videoCodec: String,
    val screenShareSimulcastLayers: List<CustomVideoPreset>,
    val degradationPreference: RtpParameters.DegradationPreference?,
)

class AudioTrackPublishOptions(val audioBitrate: Int, val dtx: Boolean, val source: Track.Source)

class LocalParticipant internal constructor(private val room: Room) {
    private val publications = mutableMapOf<Track.Source, TrackPublication>()
    private var screenParams: ScreenCaptureParams? = null

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]

    /** On: publishes the screen with the room's defaults. Off: stops it, as Android stops a projection. */
    suspend fun setScreenShareEnabled(enabled: Boolean, params: ScreenCaptureParams? = null): Boolean {
        val avisos = room.context.getSystemService(NotificationManager::class.java)
        if (!enabled) {
            publications.remove(Track.Source.SCREEN_SHARE) ?: return true
            val p = screenParams ?: return true
            screenParams = null
            p.notificationId?.let { avisos.cancel(it) }
            p.onStop?.invoke()
            // The SDK's unpublish goes through the server, so its caller is suspended here too.
            yield()
            return true
        }
        val options = room.screenShareCapture
        if (!room.connected || params == null || options == null) return false
        // No capture runs here: the track only carries the room's capture and publish defaults,
        // while the SDK captures the screen from the projection result.
        val track = LocalVideoTrack("screen", options, room.screenSharePublish)
        publications[Track.Source.SCREEN_SHARE] = TrackPublication(track, Track.Source.SCREEN_SHARE)
        screenParams = params
        if (params.notificationId != null && params.notification != null) avisos.notify(params.notificationId, params.notification)
        return true
    }

    fun createAudioTrack(name: String, options: LocalAudioTrackOptions): LocalAudioTrack = LocalAudioTrack(name, options)

    /**
     * Only records the publication under the options' source, with no server exchange, unlike the
     * SDK, where publishing goes through the server.
     */
    suspend fun publishAudioTrack(track: LocalAudioTrack, options: AudioTrackPublishOptions): Boolean {
        if (!room.connected) return false
        publications[options.source] = TrackPublication(track, options.source)
        return true
    }

    suspend fun unpublishTrack(track: Track) {
        publications.values.removeAll { it.track === track }
    }

    internal fun unpublishAll() { publications.clear() }
}
