/*
 * Events reported by a realtime connection: lifecycle changes, fanout payloads, transport failures
 * and expired authentication.
 */
package ai.midavel.chat.sdk.realtime

sealed interface RealtimeEvent {
    data object Connected : RealtimeEvent
    data object Reconnecting : RealtimeEvent
    data class Fanout(val event: FanoutEvent) : RealtimeEvent
    data class TransportError(val cause: Throwable) : RealtimeEvent

    data object AuthExpired : RealtimeEvent
}
