package ai.midavel.chat.sdk.auth.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OTP completion ticket: 'ticket' is the opaque handle, 'ticket_id' its public id, 'user_id' the account,
 * 'expires_at_ms' the expiry in epoch millis.
 */
@Serializable
data class OtpCompletionTicketResponse(
    val ticket: String,
    @SerialName("ticket_id") val ticketId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("expires_at_ms") val expiresAtMs: Long,
)
