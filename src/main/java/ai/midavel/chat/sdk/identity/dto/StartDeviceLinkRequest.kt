/*
 * Defines a serializable payload whose Kotlin properties map to snake_case field names when
 * encoded with kotlinx.serialization.
 */
package ai.midavel.chat.sdk.identity.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers must supply the four string fields, while ttlMs defaults to null and can be left out.
 */
@Serializable
data class StartDeviceLinkRequest(
    @SerialName("user_id") val userId: String,
    @SerialName("primary_device_id") val primaryDeviceId: String,
    @SerialName("target_device_id") val targetDeviceId: String,
    @SerialName("link_code_hash") val linkCodeHash: String,
    @SerialName("ttl_ms") val ttlMs: Long? = null,
)
