package ai.midavel.chat.sdk.auth.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Submits an OTP code for a challenge. */
@Serializable
data class CompleteOtpChallengeRequest(
    @SerialName("challenge_id") val challengeId: String,
    @SerialName("otp_code") val otpCode: String,
)
