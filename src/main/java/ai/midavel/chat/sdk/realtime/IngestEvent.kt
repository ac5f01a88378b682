/*
 * Internal events from the realtime ingest stream: a delivered fanout record, an incoming call
 * invite, connection state changes, expired auth, and a degraded state carrying a consecutive
 * error count.
 */
package ai.midavel.chat.sdk.realtime

import ai.midavel.chat.sdk.messaging.dto.FanoutRecordResponse

/**
 * Being sealed, a when over these events can be exhaustive without an else branch.
 */
internal sealed interface IngestEvent {
    data class Delivery(val record: FanoutRecordResponse) : IngestEvent
    data class CallInvite(
        val roomId: String,
        val conversationId: String,
        val callerDeviceId: String,
        val callKind: String,
    ) : IngestEvent
    data object StreamConnected : IngestEvent
    data object StreamReconnecting : IngestEvent
    data object AuthExpired : IngestEvent
    data class Degraded(val consecutiveErrors: Int) : IngestEvent
}
