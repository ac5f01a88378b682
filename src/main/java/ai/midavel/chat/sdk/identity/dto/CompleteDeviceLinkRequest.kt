/*
 * Serializable request body pairing a hashed link code with a target device id.
 */
package ai.midavel.chat.sdk.identity.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property serializes under its snake_case SerialName key, not its Kotlin name.
 */
@Serializable
internal data class CompleteDeviceLinkRequest(
    @SerialName("link_code_hash") val linkCodeHash: String,
    @SerialName("target_device_id") val targetDeviceId: String,
)
