// Stand-in for the LiveKit Android SDK's Room: only the members that Transmissao calls. There is
// no server: connect checks the address and token, and the local participant's tracks stay here.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import livekit.org.webrtc.audio.JavaAudioDeviceModule

class Room internal constructor(internal val context: Context, internal val audioModule: JavaAudioDeviceModule.Builder) {
    val localParticipant = LocalParticipant(this)
    /** No server, so nobody else is in the room. */
    val remoteParticipants: Map<String, Any> = emptyMap()
    val events = EventListenable<RoomEvent>()

    internal var connected = false
        private set
    internal var released = false
        private set
    internal var screenShareCapture: LocalVideoTrackOptions? = null
    internal var screenSharePublish: VideoTrackPublishDefaults? = null

    fun setScreenShareTrackCaptureDefaults(options: LocalVideoTrackOptions) { screenShareCapture = options }

    fun setScreenShareTrackPublishDefaults(defaults: VideoTrackPublishDefaults) { screenSharePublish = defaults }

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        check(!released) { "room released" }
        require(url.startsWith("ws://") || url.startsWith("wss://")) { "not a LiveKit address: $url" }
        require(token.isNotEmpty()) { "no token" }
        connected = true
    }

    fun disconnect() {
        if (!connected) return
        connected = false
        events.emitir(RoomEvent.Disconnected(this, null, "CLIENT_INITIATED"))
    }

    fun release() {
        disconnect()
        localParticipant.unpublishAll()
        released = true
    }
}
