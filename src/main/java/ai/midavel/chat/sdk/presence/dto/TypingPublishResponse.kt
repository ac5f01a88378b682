/*
 * Serializable result of publishing a typing signal, giving its signal, conversation and expiry
 * time in milliseconds.
 */
package ai.midavel.chat.sdk.presence.dto

import kotlinx.serialization.Serializable

/**
 * Public, unlike the internal request type.
 */
@Serializable
data class TypingPublishResponse(
    val signalId: String,
    val conversationId: String,
    val expiresAtMs: Long,
)
