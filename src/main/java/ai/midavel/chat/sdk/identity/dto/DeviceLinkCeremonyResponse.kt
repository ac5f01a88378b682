package ai.midavel.chat.sdk.identity.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Device link ceremony response — contains only the link code HASH, not the code. */
@Serializable
data class DeviceLinkCeremonyResponse(
    @SerialName("link_code_hash") val linkCodeHash: String,
    @SerialName("user_id") val userId: String,
    @SerialName("primary_device_id") val primaryDeviceId: String,
    @SerialName("target_device_id") val targetDeviceId: String,
    @SerialName("expires_at_ms") val expiresAtMs: Long,
    @SerialName("consumed_at_ms") val consumedAtMs: Long? = null,
)
