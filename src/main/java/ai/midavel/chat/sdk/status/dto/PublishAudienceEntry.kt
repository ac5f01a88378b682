/*
 * Serializable entry pairing a recipient device ID with ciphertext carried as a base64 string.
 */
package ai.midavel.chat.sdk.status.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublishAudienceEntry(
    @SerialName("recipient_device_id") val recipientDeviceId: String,
    @SerialName("ciphertext_base64") val ciphertextBase64: String,
)
