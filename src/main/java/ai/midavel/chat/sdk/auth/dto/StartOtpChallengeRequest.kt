/*
 * Request body starting an OTP challenge; phone is required, email optional.
 */
package ai.midavel.chat.sdk.auth.dto

import kotlinx.serialization.Serializable

@Serializable
data class StartOtpChallengeRequest(
    val phone: String,
    val email: String? = null,
)
