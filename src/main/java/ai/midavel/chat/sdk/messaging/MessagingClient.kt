package ai.midavel.chat.sdk.messaging

import ai.midavel.chat.sdk.messaging.dto.EnvelopeResponse
import ai.midavel.chat.sdk.messaging.dto.FanoutRecordResponse
import ai.midavel.chat.sdk.messaging.dto.InboxResponse
import ai.midavel.chat.sdk.messaging.dto.MessageReceiptRequest
import ai.midavel.chat.sdk.messaging.dto.PostMessageRequest
import ai.midavel.chat.sdk.messaging.dto.PostMessageResponse
import ai.midavel.chat.sdk.transport.Endpoints
import ai.midavel.chat.sdk.transport.MidavelChatHttpClient

/**
 * Client for the user-scoped messaging facade. Requests carry a bearer token
 * when the client's token provider supplies one.
 */
open class MessagingClient internal constructor(
    private val http: MidavelChatHttpClient,
) {
    /**
     * Post a message.
     */
    open suspend fun postMessage(body: PostMessageRequest): PostMessageResponse =
        http.postAuthenticated("/messaging/v1/messaging/messages", body)

    /**
     * Fetch the caller's inbox. [limit] defaults to [DEFAULT_INBOX_LIMIT].
     */
    open suspend fun fetchInbox(limit: Int = DEFAULT_INBOX_LIMIT): InboxResponse =
        http.getAuthenticated("/messaging/v1/messaging/inbox?limit=" + limit)

    /**
     * Ack delivery of a message.
     */
    open suspend fun markDelivered(messageId: String, atMs: Long): FanoutRecordResponse =
        http.postAuthenticated(Endpoints.Messaging.delivered(messageId), MessageReceiptRequest(atMs = atMs.toULong()))

    /**
     * Ack read status for a message.
     */
    open suspend fun markRead(messageId: String, atMs: Long): FanoutRecordResponse =
        http.postAuthenticated(Endpoints.Messaging.read(messageId), MessageReceiptRequest(atMs = atMs.toULong()))

    /**
     * Fetch the envelope for a message by id.
     */
    open suspend fun fetchEnvelope(messageId: String): EnvelopeResponse =
        http.getAuthenticated(Endpoints.Messaging.envelope(messageId))

    /**
     * Kept in the companion so callers can read the default as MessagingClient.DEFAULT_INBOX_LIMIT
     * without holding a client instance.
     */
    companion object {
        // Default for fetchInbox, which appends the limit to the query string as-is, so the
        // default request ends in "inbox?limit=100". No range check happens here, so zero or
        // negative values reach the server unchanged.
        const val DEFAULT_INBOX_LIMIT: Int = 100
    }
}
