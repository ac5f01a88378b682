package ai.midavel.chat.sdk.auth.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Trades the OTP completion ticket for a session token bound to (user, device).
 */
@Serializable
data class MintSessionTokenRequest(
    @SerialName("ticket") val ticketB64: String,
    @SerialName("user_id") val userId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("ttl_ms") val ttlMs: Long,
)
