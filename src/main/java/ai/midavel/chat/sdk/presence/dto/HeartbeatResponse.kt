/*
 * Serializable user id, status and expiresMs, public unlike HeartbeatRequest.
 */
package ai.midavel.chat.sdk.presence.dto

import kotlinx.serialization.Serializable

/**
 * Without SerialName, JSON keys must match property names exactly.
 */
@Serializable
data class HeartbeatResponse(
    val userId: String,
    val status: String,
    val expiresMs: Long,
)
