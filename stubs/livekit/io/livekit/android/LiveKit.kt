// Stand-in for the LiveKit Android SDK (not served whole, and its WebRTC core is native to
// devices): only the members that Transmissao calls. No server is reached.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioHandler
import io.livekit.android.room.Room
import livekit.org.webrtc.audio.JavaAudioDeviceModule

object LiveKit {
    /** A new room; the audio options' customizer sets up the room's audio module. */
    fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room {
        val modulo = JavaAudioDeviceModule.Builder()
        overrides.audioOptions?.javaAudioDeviceModuleCustomizer?.invoke(modulo)
        return Room(appContext, modulo)
    }
}

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

/** The options the stand-in does not play (output type, device module, workarounds, processing) are only kept. */
class AudioOptions(
    val audioOutputType: Any?,
    val audioHandler: AudioHandler?,
    val audioDeviceModule: Any?,
    val javaAudioDeviceModuleCustomizer: ((JavaAudioDeviceModule.Builder) -> Unit)?,
    val disableCommunicationModeWorkaround: Boolean,
    val audioProcessorOptions: Any?,
    val disableAudioPrewarming: Boolean,
)

class ConnectOptions(val autoSubscribe: Boolean = true)
