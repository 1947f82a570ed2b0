// Stand-in for the WebRTC types that the LiveKit Android SDK exposes: only what Transmissao uses.
package livekit.org.webrtc

class RtpParameters {
    enum class DegradationPreference { MAINTAIN_FRAMERATE }
}

class RTCStats(val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(private val stats: Map<String, RTCStats>) {
    fun getStatsMap(): Map<String, RTCStats> = stats
}
