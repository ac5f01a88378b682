package ai.midavel.chat.sdk.auth.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A started OTP challenge: its id is what the code is completed against.
 */
@Serializable
data class StartOtpChallengeResponse(
    @SerialName("challenge_id") val challengeId: String,
    @SerialName("expires_at_ms") val expiresAtMs: Long? = null,
)
