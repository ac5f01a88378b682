package ai.midavel.chat.sdk.presence.dto

import kotlinx.serialization.Serializable

/**
 * Request body for publishing a typing signal to the recipients of a conversation.
 * The signal lives for `ttlMs` milliseconds.
 */
@Serializable
internal data class TypingPublishRequest(
    val signalId: String,
    val conversationId: String,
    val recipientUserIds: List<String>,
    val ttlMs: Long,
)
