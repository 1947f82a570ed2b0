// Stand-in for WebRTC's audio device module settings: the setters that Transmissao calls.
package livekit.org.webrtc.audio

class JavaAudioDeviceModule {
    /**
     * These setters only record values; unlike WebRTC's builder, this one builds no audio device
     * module.
     */
    class Builder {
        internal var audioSource = 0
            private set
        internal var hardwareAcousticEchoCanceler = true
            private set
        internal var hardwareNoiseSuppressor = true
            private set

        fun setAudioSource(source: Int) = apply { audioSource = source }
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = apply { hardwareAcousticEchoCanceler = use }
        fun setUseHardwareNoiseSuppressor(use: Boolean) = apply { hardwareNoiseSuppressor = use }
    }
}
