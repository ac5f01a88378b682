/*
 * Holds a user's device record with its public identity and signing keys, mapped to snake_case
 * JSON keys by kotlinx.serialization; pushTokenRef and revokedAtMs default to null, so decoding
 * accepts payloads without them.
 */
package ai.midavel.chat.sdk.auth.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A null revokedAtMs means no revocation time was received, while isPrimary and registeredAtMs
 * have no defaults and must be present when decoding.
 */
@Serializable
data class DeviceRegistration(
    @SerialName("device_id") val deviceId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("public_identity_key") val publicIdentityKey: String,
    @SerialName("public_signing_key") val publicSigningKey: String,
    @SerialName("push_token_ref") val pushTokenRef: String? = null,
    @SerialName("is_primary") val isPrimary: Boolean,
    @SerialName("registered_at_ms") val registeredAtMs: Long,
    @SerialName("revoked_at_ms") val revokedAtMs: Long? = null,
)
