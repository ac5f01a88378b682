package ai.midavel.chat.sdk.realtime

import ai.midavel.chat.sdk.messaging.MessagingClient
import ai.midavel.chat.sdk.messaging.dto.FanoutRecordResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn

/**
 * Turns the [RealtimeClient] stream into the app's [IngestEvent]s, over one connection shared by
 * every collector while at least one collects.
 *
 * On each (re)connect the device's inbox is drained, so messages that arrived while offline are
 * delivered as well. A fanout whose kind is `call_invite:<voice|video>` announces a call room
 * (its message id is the room id) rather than a message.
 */
class RealtimeIngest(
    private val realtime: RealtimeClient,
    private val messaging: MessagingClient,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val shared: SharedFlow<IngestEvent> = flow {
        var consecutiveErrors = 0
        realtime.events().collect { event ->
            when (event) {
                is RealtimeEvent.Connected -> {
                    consecutiveErrors = 0
                    emit(IngestEvent.StreamConnected)
                    // Best effort: a failed fetch leaves the pending records for the next connect.
                    runCatching { messaging.fetchInbox().pending }.getOrDefault(emptyList())
                        .filter { it.deliveredAtMs == null }
                        .forEach { emit(IngestEvent.Delivery(it)) }
                }
                is RealtimeEvent.Reconnecting -> emit(IngestEvent.StreamReconnecting)
                is RealtimeEvent.AuthExpired -> emit(IngestEvent.AuthExpired)
                is RealtimeEvent.TransportError -> emit(IngestEvent.Degraded(++consecutiveErrors))
                is RealtimeEvent.Fanout -> emit(event.event.toIngestEvent())
            }
        }
    }.shareIn(scope, SharingStarted.WhileSubscribed())

    internal fun events(): Flow<IngestEvent> = shared

    private fun FanoutEvent.toIngestEvent(): IngestEvent =
        if (kind.startsWith(CALL_INVITE_PREFIX)) {
            IngestEvent.CallInvite(
                roomId = messageId,
                conversationId = conversationId,
                callerDeviceId = senderDeviceId,
                callKind = kind.removePrefix(CALL_INVITE_PREFIX),
            )
        } else {
            IngestEvent.Delivery(
                FanoutRecordResponse(
                    messageId = messageId,
                    recipientDeviceId = recipientDeviceIds.firstOrNull().orEmpty(),
                    conversationId = conversationId,
                ),
            )
        }

    private companion object {
        const val CALL_INVITE_PREFIX = "call_invite:"
    }
}
