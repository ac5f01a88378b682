package ai.midavel.chat.sdk.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in session of this device, as [SessionStore] persists it: the bearer token and its id,
 * the identity it is bound to, and its lifetime in epoch millis.
 */
@Serializable
data class SessionSnapshot(
    val token: String,
    @SerialName("token_id") val tokenId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("issued_at_ms") val issuedAtMs: Long,
    @SerialName("expires_at_ms") val expiresAtMs: Long,
)
