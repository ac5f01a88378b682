package ai.midavel.chat.client.shared.chat

import ai.midavel.chat.client.shared.calling.CallKind
import ai.midavel.chat.client.shared.calling.CallManager
import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.chat.model.ChatMessageMediaRef
import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.sdk.internal.decodeKeyMaterial
import ai.midavel.chat.sdk.messaging.MessagingClient
import ai.midavel.chat.sdk.messaging.dto.EnvelopeResponse
import ai.midavel.chat.sdk.realtime.IngestEvent
import ai.midavel.chat.sdk.realtime.RealtimeIngest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

/**
 * Inbox / realtime ingest processor.
 *
 * Collects the events of [RealtimeIngest]. For each delivery it
 * fetches the envelope via `messaging.fetchEnvelope`, decrypts the
 * body via [GroupKeyStore], appends the decrypted message to
 * [ConversationStore], and acks via `markDelivered`. Call invites are
 * forwarded to `CallManager.handleIncomingCall`; stream lifecycle
 * events update [state].
 *
 * **Failure semantics**: a single delivery failure does not abort
 * the collection. The processor logs the failure (sanitised, no
 * ciphertext or decrypted content) and continues with the next
 * event. Cancellation is rethrown.
 */
class InboxProcessor(
    private val ingest: RealtimeIngest,
    private val messaging: MessagingClient,
    private val conversations: ConversationStore,
    private val groupKeys: GroupKeyStore,
    private val logger: SanitisingLogger,
    private val callManager: CallManager,
    private val clock: Clock = Clock.System,
) {
    /**
     * Starts as Idle until the first stream event arrives. Only the collection job launched by
     * start writes to it.
     */
    private val stateHolder = MutableStateFlow(State.Idle)

    /** Broad lifecycle of the processor wrapped in [stateHolder] for UI sinks. */
    enum class State { Idle, Connected, Reconnecting, AuthExpired, Degraded }

    /** Observable processor state. Updated by the collection job. */
    val state: StateFlow<State> = stateHolder.asStateFlow()

    /**
     * Subscribe to [ingest] and process deliveries for the lifetime
     * of [scope]. Flips to [State.Connected] on stream attach,
     * [State.Degraded] on a degraded stream, [State.Reconnecting] on
     * reconnect, or [State.AuthExpired] on expired auth. Reconnecting
     * and degraded events don't replace [State.AuthExpired].
     */
    fun start(scope: CoroutineScope): Job =
        scope.launch {
            // Each event is handled inline, so a slow fetch or decrypt holds back the events after
            // it, including state changes and call invites.
            ingest.events().collect { event ->
                when (event) {
                    is IngestEvent.StreamConnected -> {
                        stateHolder.value = State.Connected
                        logger.info("realtime.ingest.connected")
                    }
                    is IngestEvent.StreamReconnecting -> {
                        // AuthExpired stays set through reconnect and degraded events. Only
                        // StreamConnected or another AuthExpired replaces it.
                        if (stateHolder.value != State.AuthExpired) {
                            stateHolder.value = State.Reconnecting
                        }
                        logger.warn("realtime.ingest.reconnecting")
                    }
                    is IngestEvent.AuthExpired -> {
                        // Set unconditionally, overriding whatever state came before.
                        stateHolder.value = State.AuthExpired
                        logger.warn("realtime.ingest.auth_expired")
                    }
                    is IngestEvent.Degraded -> {
                        if (stateHolder.value != State.AuthExpired) {
                            stateHolder.value = State.Degraded
                        }
                        logger.warn(
                            "realtime.ingest.degraded",
                            listOf(
                                LogField.Safe("consecutive_errors", event.consecutiveErrors.toString()),
                            ),
                        )
                    }
                    is IngestEvent.Delivery -> processDelivery(event)
                    is IngestEvent.CallInvite -> callManager.handleIncomingCall(
                        roomId = event.roomId,
                        conversationId = event.conversationId,
                        kind = CallKind.fromWire(event.callKind),
                        callerDeviceId = event.callerDeviceId,
                    )
                }
            }
        }

    /**
     * Process one delivery. Decrypts the envelope and appends to the
     * conversation store; calls `markDelivered` on success. Failures
     * are logged and swallowed — see class KDoc for the failure
     * semantics.
     */
    private suspend fun processDelivery(event: IngestEvent.Delivery) {
        // Captured before the try so the catch block can still log the id prefixes.
        val record = event.record
        try {
            // 1. Fetch the envelope and decode its ciphertext.
            val body = fetchEnvelope(record.messageId)
            // Drop envelopes that don't belong to the record's conversation.
            if (body.envelope.conversationId != record.conversationId) {
                // Logs only 8-character prefixes of the ids, never the full values.
                logger.warn(
                    "inbox.envelope_conversation_mismatch",
                    listOf(
                        LogField.Safe("record_conversation_prefix", record.conversationId.take(8)),
                        LogField.Safe(
                            "envelope_conversation_prefix",
                            body.envelope.conversationId.take(8),
                        ),
                        LogField.Safe("message_id_prefix", record.messageId.take(8)),
                    ),
                )
                // The envelope is neither stored nor acked, so markDelivered is skipped for it.
                return
            }

            // 2. Decrypt via the group key store.
            val plaintext = groupKeys.decrypt(
                conversationId = record.conversationId,
                ciphertext = body.ciphertext,
            ) ?: throw IllegalStateException("no group state for the conversation") // logged, left unacked

            // 3. Append to the conversation store.
            val attached = body.envelope.mediaRef?.let {
                // Copies the wire media ref field by field into the client model. The result is
                // null when the envelope carries no media.
                ChatMessageMediaRef(
                    mediaId = it.mediaId,
                    objectKey = it.objectKey,
                    contentType = it.contentType,
                    ciphertextSha256 = it.ciphertextSha256,
                )
            }
            // Appended before markDelivered, so if the append throws the message stays unacked.
            // The timestamp is the envelope's createdAtMs, not the local receive time.
            conversations.appendMessage(
                record.conversationId,
                ChatMessage(
                    id = record.messageId,
                    conversationId = record.conversationId,
                    senderDeviceId = body.envelope.senderDeviceId,
                    kind = body.envelope.kind,
                    plaintext = plaintext,
                    sentAtMs = body.envelope.createdAtMs,
                    mediaRef = attached,
                ),
            )

            // 4. Mark delivered with the current time.
            messaging.markDelivered(
                messageId = record.messageId,
                atMs = clock.now().toEpochMilliseconds(),
            )
        } catch (cause: kotlinx.coroutines.CancellationException) {
            // Rethrown so that cancelling the scope stops collection. Otherwise the catch below
            // would log it as a failure and move on.
            throw cause
        } catch (cause: Throwable) {
            // Any other failure, including decode, decrypt or ack errors, ends here. The event is
            // dropped after logging, and only the exception class name is recorded, not its
            // message.
            logger.warn(
                "inbox.process_failed",
                listOf(
                    LogField.Safe("message_id_prefix", record.messageId.take(8)),
                    LogField.Safe("conversation_id_prefix", record.conversationId.take(8)),
                    LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                ),
            )
        }
    }

    /**
     * Decoding here keeps a malformed base64 payload inside processDelivery's try, so it becomes a
     * logged per-delivery failure.
     */
    private suspend fun fetchEnvelope(messageId: String): EnvelopeWithBody {
        val envelope = messaging.fetchEnvelope(messageId)
        val ciphertext: ByteArray = decodeKeyMaterial(envelope.ciphertextBase64)
        return EnvelopeWithBody(envelope, ciphertext)
    }

    /**
     * Pairs the response with its ciphertext so the base64 is decoded only once.
     */
    private class EnvelopeWithBody(
        val envelope: EnvelopeResponse,
        val ciphertext: ByteArray,
    )

}
