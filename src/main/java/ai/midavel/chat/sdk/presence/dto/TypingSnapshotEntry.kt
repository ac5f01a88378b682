/*
 * Serializable record of one typing signal, linking a sender to a conversation and carrying its
 * expiry value as a Long.
 */
package ai.midavel.chat.sdk.presence.dto

import kotlinx.serialization.Serializable

@Serializable
public data class TypingSnapshotEntry(
    val signalId: String,
    val conversationId: String,
    val senderUserId: String,
    val expiresAtMs: Long,
)
