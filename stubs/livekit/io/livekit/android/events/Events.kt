// Stand-in for the LiveKit Android SDK's room events: only what Transmissao calls.
package io.livekit.android.events

import io.livekit.android.room.Room
import kotlinx.coroutines.flow.MutableSharedFlow

class EventListenable<T> {
    internal val fluxo = MutableSharedFlow<T>(extraBufferCapacity = 16)
    internal fun emitir(e: T) { fluxo.tryEmit(e) }
}

suspend fun <T> EventListenable<T>.collect(collector: suspend (T) -> Unit) {
    fluxo.collect { collector(it) }
}

sealed class RoomEvent(val room: Room) {
    class Disconnected(room: Room, val error: Exception?, val reason: String) : RoomEvent(room)
}
