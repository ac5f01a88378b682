package ai.midavel.chat.sdk.identity.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A device registered for a user. */
@Serializable
data class DeviceResponse(
    @SerialName("device_id") val deviceId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("is_primary") val isPrimary: Boolean,
    @SerialName("registered_at_ms") val registeredAtMs: Long,
    @SerialName("revoked_at_ms") val revokedAtMs: Long? = null,
)
