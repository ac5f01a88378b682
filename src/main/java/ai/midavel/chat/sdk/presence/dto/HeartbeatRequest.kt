/*
 * Serializable status and ttlMs pair, visible only inside its module.
 */
package ai.midavel.chat.sdk.presence.dto

import kotlinx.serialization.Serializable

/**
 * Property names serialize unchanged as JSON keys.
 */
@Serializable
internal data class HeartbeatRequest(
    val status: String,
    val ttlMs: Long,
)
