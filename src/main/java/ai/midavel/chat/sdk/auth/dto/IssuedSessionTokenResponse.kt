package ai.midavel.chat.sdk.auth.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A minted session token; the user and device it names become the session's identity.
 */
@Serializable
data class IssuedSessionTokenResponse(
    val token: String,
    @SerialName("token_id") val tokenId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("issued_at_ms") val issuedAtMs: Long,
    @SerialName("expires_at_ms") val expiresAtMs: Long,
)
