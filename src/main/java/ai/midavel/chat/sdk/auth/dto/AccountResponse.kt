package ai.midavel.chat.sdk.auth.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The authenticated account record.
 *
 * @property userId User identifier.
 * @property phoneE164 Phone number in E.164 format.
 * @property createdAtMs Unix timestamp (ms) when the account was created.
 * @property deletionRequestedAtMs Unix timestamp (ms) when account deletion was requested;
 *   null = not pending deletion.
 * @property language UI language preference.
 * @property theme Theme preference.
 * @property registrationLockEnabled True if a registration lock is active.
 * @property nidaVerified True once NIDA identity verification has completed.
 *   Defaults to false; missing key decodes as false.
 * @property nidaVerifiedAtMs Unix timestamp (ms) when NIDA verification succeeded; null when
 *   not yet verified. Defaults to null; missing key decodes as null.
 */
@Serializable
data class AccountResponse(
    @SerialName("user_id") val userId: String,
    @SerialName("phone_e164") val phoneE164: String,
    @SerialName("created_at_ms") val createdAtMs: Long,
    @SerialName("deletion_requested_at_ms") val deletionRequestedAtMs: Long? = null,
    val language: String,
    val theme: String,
    @SerialName("registration_lock_enabled") val registrationLockEnabled: Boolean,
    // Optional on the wire; defaults apply when the key is missing.
    @SerialName("nida_verified") val nidaVerified: Boolean = false,
    @SerialName("nida_verified_at_ms") val nidaVerifiedAtMs: Long? = null,
    /** OTP completion ticket attached to the account, if any; null when absent. */
    @SerialName("otp_completion_ticket") val otpCompletionTicket: OtpCompletionTicketResponse? = null,
)
