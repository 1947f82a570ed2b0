// Stand-in for the LiveKit Android SDK's screen capture parameters: what Transmissao passes.
package io.livekit.android.room.track.screencapture

import android.app.Notification
import android.content.Intent

/** [onStop] runs when the capture stops. */
class ScreenCaptureParams(
    val mediaProjectionPermissionResultData: Intent,
    val notificationId: Int? = null,
    val notification: Notification? = null,
    val onStop: (() -> Unit)? = null,
)
